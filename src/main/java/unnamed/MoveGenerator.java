package unnamed;

import java.util.Vector;

public final class MoveGenerator
{
	// a vector that holds the generated moves
	public Vector moveList;

	// pseudo-legal moves and captures
	public PathNode[] allMoves = new PathNode[0], captureMoves = new PathNode[0];

	
	// only generate the knight moves and king moves
	// once, and cache the results
	private static int[][] knightTargets;
	private static int[][] kingTargets;

	// contains the diagonal and orthogonal rays
	// for every square on the board
	private static int[][][] diagonalRays;
	private static int[][][] orthogonalRays;
	
	// the following allows the board to be expressed
	// on a larger array (120 vice 64), making boundary
	// checking easier
	private static final int [] mailboxToSquare
				= {	-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
					-1,  0,  1,  2,  3,  4,  5,  6,  7, -1,
					-1,  8,  9, 10, 11, 12, 13, 14, 15, -1,
					-1, 16, 17, 18, 19, 20, 21, 22, 23, -1,
					-1, 24, 25, 26, 27, 28, 29, 30, 31, -1,
					-1, 32, 33, 34, 35, 36, 37, 38, 39, -1,
					-1, 40, 41, 42, 43, 44, 45, 46, 47, -1,
					-1, 48, 49, 50, 51, 52, 53, 54, 55, -1,
					-1, 56, 57, 58, 59, 60, 61, 62, 63, -1,
					-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
					
	private static final int [] squareToMailbox 
				= {	21, 22, 23, 24, 25, 26, 27, 28,
					31, 32, 33, 34, 35, 36, 37, 38,
					41, 42, 43, 44, 45, 46, 47, 48,
					51, 52, 53, 54, 55, 56, 57, 58,
					61, 62, 63, 64, 65, 66, 67, 68,
					71, 72, 73, 74, 75, 76, 77, 78,
					81, 82, 83, 84, 85, 86, 87, 88,
					91, 92, 93, 94, 95, 96, 97, 98 };

	// the following are used to build the target tables
	private static final boolean[] slidingFlags = {false, true, true, false };
	private static final int[] directionCount = { 8, 4, 4, 8 };

	// piece movement directions
	private static final int[][] directionOffsets
					= {	{-21, -19, -12, -8,  8, 12, 19, 21 },
						{-11,  -9,   9, 11, },
						{-10,  -1,   1, 10, },
						{-11, -10, -9,  -1,  1,  9, 10, 11 } };

	/**
	 * Checks the current moveList, which generateCaptures may have reduced to captures only.
	 */
	public boolean containsMove( PathNode mv )
	{
		return moveList.contains( mv );
	}

	/**
	 * Matches start against from and end against to. It searches allMoves from the last successful
	 * generation, not moveList.
	 */
	public PathNode findMove( int start, int end )
	{
		for (int i = 0; i < allMoves.length; ++i)
			if ((allMoves[i].from == start) && (allMoves[i].to == end))
				return allMoves[i];

		return null;
	}

	public boolean generateMoves( Board pos )
	{
		// reset the vector to repeatedly use the vector
		// (vector is allocated only once)
		moveList.removeAllElements();

		// order to generate moves: queens, king, rooks, bishops, knights, pawns
		if (pos.sideToMove == 0)
		{
			// clear the held bits of the side to move
			if (pos.getHeldBits( 0 ) != 0)
					pos.clearHeldBits( 0 );

			if (!addWhitePieceMoves( pos ))
				return false;
			if (!addWhiteKingMoves( pos ))
				return false;
			if (!addWhiteRookMoves( pos, 6 ))
				return false;
			if (!addWhiteBishopMoves( pos, 4 ))
				return false;
			if (!addWhiteKnightMoves( pos ))
				return false;
			if (!addWhitePawnMoves( pos ))
				return false;
		}
		else
		{
			// clear the held bits of the side to move
			if (pos.getHeldBits( 1 ) != 0)
				pos.clearHeldBits( 1 );

			if (!addBlackPieceMoves( pos ))
				return false;
			if (!addBlackKingMoves( pos ))
				return false;
			if (!addBlackRookMoves( pos, 7 ))
				return false;
			if (!addBlackBishopMoves( pos, 5 ))
				return false;
			if (!addBlackKnightMoves( pos ))
				return false;
			if (!addBlackPawnMoves( pos ))
				return false;
		}

		// A false result has two causes: an enemy king capture found by a generator (returned
		// early, with moveList partly filled), or no moves at all. In both cases allMoves keeps
		// the array from the previous successful call.
		if (moveList.isEmpty())
			return false;

		// A fresh array on each success, so arrays handed out earlier are never changed by later
		// generation.
		allMoves = new PathNode[moveList.size()];
		moveList.copyInto( allMoves );

		return true;
	}

	public boolean generateCaptures( Board pos )
	{
		this.generateMoves( pos );

		// remove all 'quiet' moves
		for (int i = moveList.size(); i-- > 0;)
		{
			PathNode mv = (PathNode) moveList.elementAt(i);
			// Keeps captures and en passant and drops everything else. Capture flags are tested on
			// the low 5 bits so that promotion captures also pass. For example, 0x101 & 0x1f = 1,
			// and 33 (0x21), 65 (0x41) and 129 (0x81) also give 1. Plain promotions such as 0x100
			// give 0 and are removed. En passant has the exact value 2.
			if (((mv.type & 0x1f) == 1) || (mv.type == 2))
			{}	// do nothing
				else
					moveList.removeElementAt(i);
		}

		captureMoves = new PathNode[moveList.size()];
		moveList.copyInto( captureMoves );
		
		if (captureMoves.length > 0)
			return true;
		else
			return false;
	}

	/**
	 * isInCheck reports whether the opponent, moving next, can capture the king of the side to
	 * move: true means check.
	 */
	public boolean isInCheck( Board pos )
	{
		// the easy way:
		// (1) copy pos to a new board
		// (2) toggle side to move
		// (3) generate moves for the opponent
		// (4) if the opponent can capture the king,
		//     move generation fails
		Board probe = new Board( pos );
		probe.toggleSideToMove();
		
		// if the subsequent move generation
		// returns false, the king is in check
		return !generateMoves( probe );
	}

	public boolean isCheckmate( Board pos )
	{
		if (!isInCheck( pos ))
			return false;

		this.generateMoves( pos );

		// The moves are copied out before the loop because each isInCheck call below runs
		// generateMoves again, which clears and refills the shared moveList.
		PathNode[] moves = new PathNode[moveList.size()];
		moveList.copyInto( moves );

		for (int i = 0; i < moves.length; ++i)
		{
			Board probe = new Board( pos );
			probe.applyMove( moves[i] );
			// Side to move is toggled back after applyMove, so isInCheck tests the mover's own
			// king in the position after the move.
			probe.toggleSideToMove();
			if (!isInCheck( probe ))
				return false;
		}

		return true;
	}

	public boolean isStalemate( Board pos )
	{
		if (isInCheck( pos ))
			return false;

		this.generateMoves( pos );

		// The moves are copied out for the same reason: generateMoves inside the loop overwrites
		// moveList.
		PathNode[] moves = new PathNode[moveList.size()];
		moveList.copyInto( moves );
		

		for (int i = 0; i < moves.length; ++i)
		{
			Board probe = new Board( pos );
			probe.applyMove( moves[i] );
			// A move counts as an escape when the opponent's reply generation finds no king
			// capture.
			if (this.generateMoves( probe ))
				return false;
		}

		return true;
	}

	private boolean addWhitePieceMoves( Board pos )
	{
		// queen moves are generated as
		// bishop moves followed by rook moves
		if (!addWhiteBishopMoves( pos, 8 ))
			return false;
		if (!addWhiteRookMoves( pos, 8 ))
			return false;

		return true;
	}

	private boolean addWhiteKingMoves( Board pos )
	{
		// king steps and castling

		int sq = 0;

		long kingLoc = pos.getPieceBoard( 10 );

		// find the square in which the king resides
		while (sq < 64)
		{
			if ((Board.squareBits[sq] & kingLoc) != 0)
				break;
			++sq;
		}

		// find out where the king can move
		for (int i = 0; i < kingTargets[sq].length; ++i)
		{
			int target = kingTargets[sq][i];

			// skip squares occupied by own pieces
			if ((pos.getPieceBoard( 12 ) & Board.squareBits[target]) != 0)
				continue;

			PathNode mv = new PathNode();
			mv.from = sq;
			mv.to = target;
			mv.piece = 10;

			if ((pos.getPieceBoard( 13 ) & Board.squareBits[target]) != 0)
			{
				mv.type = 1;
				mv.captured = pos.findBlackPieceAt( target );

				// if the move is enemy king capture,
				// don't bother adding the attack
				if (mv.captured == 11)
					return false;
			}
			else
			{
				mv.type = 0;
				mv.captured = 12;
			}

			moveList.addElement( mv );
		}

		// castling
		if (pos.canCastle( 0, 0 ) &&
			(pos.getPieceBoard( 12 ) & Board.whiteKingsideRookMask) == 0 &&
			(pos.getPieceBoard( 13 ) & Board.whiteKingsideRookMask) == 0)
		{
			PathNode mv = new PathNode();
			mv.piece = 10;
			mv.from = 60;
			mv.to = 62;
			mv.type = 4;	// kingside castling
			mv.captured = 12;
			moveList.addElement( mv );
		}

		if (pos.canCastle( 0, 2 ) &&
			(pos.getPieceBoard( 12 ) & Board.whiteQueensideRookMask) == 0 &&
			(pos.getPieceBoard( 13 ) & Board.whiteQueensideRookMask) == 0)
		{
			PathNode mv = new PathNode();
			mv.piece = 10;
			mv.from = 60;
			mv.to = 58;
			mv.type = 8;	// queenside castling
			mv.captured = 12;
			moveList.addElement( mv );
		}

		return true;
	}

	private boolean addWhiteRookMoves( Board pos, int piece )
	{
		// find the location of all rooks
		long rookLoc = pos.getPieceBoard( piece );
		
		// optimize empty boards
		if (rookLoc == 0)
			return true;

		// the square in which piece resides
		int sq = 63;

		while (true)
		{
			// find the square in which the rook resides
			while (sq >= 0)
			{
				if ((Board.squareBits[sq] & rookLoc) != 0)
					break;
				--sq;
			}
			
			for (int i = 0; i < orthogonalRays[sq].length; ++i)
			{
				// get the list of targets
				for (int j = 0; j < orthogonalRays[sq][i].length; ++j)
				{
					int target = orthogonalRays[sq][i][j];
					// An own piece blocks the ray before its square. The move onto that square is
					// not added.
					if ((pos.getPieceBoard( 12 ) & Board.squareBits[target]) != 0)
						break;

					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = target;
					mv.piece = piece;

					// An enemy piece ends the ray after the capture is recorded. Any other square
					// is a quiet move, and the ray goes on.
					if ((pos.getPieceBoard( 13 ) & Board.squareBits[target]) != 0)
					{
						mv.type = 1;
						mv.captured = pos.findBlackPieceAt( target );

						// if the move is enemy king capture,
						// don't bother adding the attack
						if (mv.captured == 11)
							return false;
						
						moveList.addElement( mv );
						break;
					}
					else
					{
						mv.type = 0;
						mv.captured = 12;
						moveList.addElement( mv );
						continue;
					}
				}
			}

			// remove the piece from the bitboard
			rookLoc ^= Board.squareBits[sq];
			if (rookLoc == 0)
				break;
		}

		return true;
	}

	private boolean addWhiteBishopMoves( Board pos, int piece )
	{
		// find the location of all bishops
		long bishopLoc = pos.getPieceBoard( piece );

		// optimize empty boards
		if (bishopLoc == 0)
			return true;

		// the square in which piece resides
		int sq = 63;

		while (true)
		{
			// find the square in which the bishop resides
			while (sq >= 0)
			{
				if ((Board.squareBits[sq] & bishopLoc) != 0)
					break;
				--sq;
			}

			for (int i = 0; i < diagonalRays[sq].length; ++i)
			{
				// get the list of targets
				for (int j = 0; j < diagonalRays[sq][i].length; ++j)
				{
					int target = diagonalRays[sq][i][j];
					if ((pos.getPieceBoard( 12 ) & Board.squareBits[target]) != 0)
						break;

					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = target;
					mv.piece = piece;

					if ((pos.getPieceBoard( 13 ) & Board.squareBits[target]) != 0)
					{
						mv.type = 1;	// capture
						mv.captured = pos.findBlackPieceAt( target );

						// if the move is enemy king capture,
						// don't bother adding the attack
						if (mv.captured == 11)
							return false;
						
						moveList.addElement( mv );
						break;
					}
					else
					{
						mv.type = 0;
						mv.captured = 12;
						moveList.addElement( mv );
						continue;
					}
				}
			}

			// remove the piece from the bitboard
			bishopLoc ^= Board.squareBits[sq];
			if (bishopLoc == 0)
				break;
		}

		return true;
	}

	private boolean addWhiteKnightMoves( Board pos )
	{
		// find the location of all knights
		long knightLoc = pos.getPieceBoard( 2 );
		if (knightLoc == 0)
			return true;

		// the square in which piece resides
		int sq = 63;

		while (true)
		{
			// find which square the knight resides on
			while (sq >= 0)
			{
				if ((Board.squareBits[sq] & knightLoc) != 0)
					break;
				--sq;
			}

			// get the list of targets
			for (int i = 0; i < knightTargets[sq].length; ++i)
			{
				int target = knightTargets[sq][i];

				// skip landing on squares occupied by own figures
				if ((pos.getPieceBoard( 12 ) & Board.squareBits[target]) != 0)
					continue;

				PathNode mv = new PathNode();
				mv.from = sq;
				mv.to = target;
				mv.piece = 2;

				if ((pos.getPieceBoard( 13 ) & Board.squareBits[target]) != 0)
				{
					mv.type = 1;	// capture
					mv.captured = pos.findBlackPieceAt( target );

					// if the move is enemy king capture,
					// don't bother adding the attack
					if (mv.captured == 11)
						return false;
				}
				else
				{
					mv.type = 0;
					mv.captured = 12;
				}

				moveList.addElement( mv );
			}

			// remove the piece from the bitboard
			knightLoc ^= Board.squareBits[sq];
			if (knightLoc == 0)
				break;
		}

		return true;
	}

	private boolean addWhitePawnMoves( Board pos )
	{
		// find the location of all pawns
		long pawnLoc = pos.getPieceBoard( 0 );
		if (pawnLoc == 0)
			return true;

		long occupied = (pos.getPieceBoard( 13 ) |
						 pos.getPieceBoard( 12 ));

		// starting square: pawns are only searched on squares 8 to 55
		int sq = 55;
		int sq1;

		// find the pawn location
		while (true)
		{
			while (sq >= 8)
			{
				if ((Board.squareBits[sq] & pawnLoc) != 0)
					break;
				--sq;
			}

			// no more pawns in the searched range
			if (sq < 8)
				break;

			// non-capture moves
			sq1 = sq - 8;
			if ((occupied & Board.squareBits[sq1]) == 0)
			{
				if (sq > 15)
				{
					// not promotion
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 0;
					mv.type = 0;
					moveList.addElement( mv );
					
					// 48..55 is the white start rank. The double step needs both the first square
					// (checked above) and the second square to be empty.
					if (sq >= 48)
					{
						// pawn on its starting rank
						// can move two spaces in front
						sq1 -= 8;
						if ((occupied & Board.squareBits[sq1]) == 0)
						{
							mv = new PathNode();
							mv.from = sq;
							mv.to = sq1;
							mv.piece = 0;
							mv.type = 0;
							moveList.addElement( mv );
						}
					}
				}	// check for promotion moves
				else
				{
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 0;
					// One entry per promotion choice, flagged 0x100, 0x20, 0x80 and 0x40. A
					// capturing promotion adds the capture bit 1 to each flag, giving 0x101, 33,
					// 65 and 129.
					mv.type = 0x100;	// promotion
					moveList.addElement( mv );

					mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 0;
					mv.type = 0x20;
					moveList.addElement( mv );

					mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 0;
					mv.type = 0x80;
					moveList.addElement( mv );

					mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 0;
					mv.type = 0x40;
					moveList.addElement( mv );
				}
			}	// non-capture moves

			// A pawn on file a (sq % 8 == 0) only has the -7 capture, and a pawn on file h only
			// has -9. This keeps a capture from wrapping to the other edge of the board.
			if ((sq % 8) == 0)
			{
				// pawn capture toward the h-file
				sq1 = sq - 7;
				if ((pos.getPieceBoard( 13 ) & Board.squareBits[sq1]) != 0)
				{
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 0;
					mv.type = 1;
					// capture with promotion
					if (sq1 < 8)
						mv.type += 0x100;
					mv.captured = pos.findBlackPieceAt( sq1 );

					// if the move is enemy king capture,
					// don't bother adding the attack
					if (mv.captured == 11)
						return false;

					moveList.addElement( mv );

					if (sq1 < 8)
					{
						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 33;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 65;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 129;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );
					}
				}
				else if ((pos.enPassantSquare & Board.squareBits[sq1]) != 0)
				{
					// en passant
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 0;
					mv.type = 0x2;
					// An en passant capture takes a pawn that is not on the target square. captured
					// is set directly to the opposing pawn's board number (1 for black, 0 for
					// white) instead of being looked up.
					mv.captured = 1;
					moveList.addElement( mv );
				}
			}
			else if ((sq % 8) == 7)
			{
				// pawn capture toward the a-file
				sq1 = sq - 9;
				if ((pos.getPieceBoard( 13 ) & Board.squareBits[sq1]) != 0)
				{
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.type = 1;
					// capture with promotion
					if (sq1 < 8)
						mv.type += 0x100;
					mv.piece = 0;
					mv.captured = pos.findBlackPieceAt( sq1 );

					// if the move is enemy king capture,
					// don't bother adding the attack
					if (mv.captured == 11)
						return false;

					moveList.addElement( mv );

					if (sq1 < 8)
					{
						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 33;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 65;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 129;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );
					}
				}
				else if ((pos.enPassantSquare & Board.squareBits[sq1]) != 0)
				{
					// en passant
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.type = 0x2;
					mv.piece = 0;
					mv.captured = 1;
					moveList.addElement( mv );
				}
			}
			else
			{
				// pawn capture toward the h-file
				sq1 = sq - 7;
				if ((pos.getPieceBoard( 13 ) & Board.squareBits[sq1]) != 0)
				{
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 0;
					mv.type = 1;
					// capture with promotion
					if (sq1 < 8)
						mv.type += 0x100;
					mv.captured = pos.findBlackPieceAt( sq1 );

					// if the move is enemy king capture,
					// don't bother adding the attack
					if (mv.captured == 11)
						return false;

					moveList.addElement( mv );

					if (sq1 < 8)
					{
						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 33;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 65;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 129;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );
					}
				}
				else if ((pos.enPassantSquare & Board.squareBits[sq1]) != 0)
				{
					// en passant
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 0;
					mv.type = 0x2;
					mv.captured = 1;
					moveList.addElement( mv );
				}

				// pawn capture toward the a-file
				sq1 = sq - 9;
				if ((pos.getPieceBoard( 13 ) & Board.squareBits[sq1]) != 0)
				{
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.type = 1;
					// capture with promotion
					if (sq1 < 8)
						mv.type += 0x100;
					mv.piece = 0;
					mv.captured = pos.findBlackPieceAt( sq1 );

					// if the move is enemy king capture,
					// don't bother adding the attack
					if (mv.captured == 11)
						return false;

					moveList.addElement( mv );

					if (sq1 < 8)
					{
						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 33;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 65;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 0;
						mv.type = 129;
						mv.captured = pos.findBlackPieceAt( sq1 );
						moveList.addElement( mv );
					}
				}
				else if ((pos.enPassantSquare & Board.squareBits[sq1]) != 0)
				{
					// en passant
					PathNode mvIn = new PathNode();
					mvIn.from = sq;
					mvIn.to = sq1;
					mvIn.type = 2;
					mvIn.piece = 0;
					mvIn.captured = 1;
					moveList.addElement( mvIn );
				}
			}	// pawn capture
				
			// remove the pawn from the working bitboard
			pawnLoc ^= Board.squareBits[sq];
			if (pawnLoc == 0)
				break;
		}

		return true;
	}

	private boolean addBlackPieceMoves( Board pos )
	{
		// queen moves are generated as
		// rook moves followed by bishop moves
		if (!addBlackRookMoves( pos, 9 ))
			return false;
		if (!addBlackBishopMoves( pos, 9 ))
			return false;

		return true;
	}

	private boolean addBlackKingMoves( Board pos )
	{
		// king steps and castling

		int sq = 0;

		long kingLoc = pos.getPieceBoard( 11 );

		// find the square in which the king resides
		while (sq < 64)
		{
			if ((Board.squareBits[sq] & kingLoc) != 0)
				break;
			++sq;
		}

		// find out where the king can move
		for (int i = 0; i < kingTargets[sq].length; ++i)
		{
			int target = kingTargets[sq][i];

			// skip squares occupied by own pieces
			if ((pos.getPieceBoard( 13 ) & Board.squareBits[target]) != 0)
				continue;

			PathNode mv = new PathNode();
			mv.from = sq;
			mv.to = target;
			mv.piece = 11;

			if ((pos.getPieceBoard( 12 ) & Board.squareBits[target]) != 0)
			{
				mv.type = 1;
				mv.captured = pos.findWhitePieceAt( target );

				// if the move is enemy king capture,
				// don't bother adding the attack
				if (mv.captured == 10)
					return false;
			}
			else
			{
				mv.type = 0;
				mv.captured = 12;
			}

			moveList.addElement( mv );
		}

		// castling
		if (pos.canCastle( 1, 0 ) &&
			(pos.getPieceBoard( 13 ) & Board.blackKingsideRookMask) == 0 &&
			(pos.getPieceBoard( 12 ) & Board.blackKingsideRookMask) == 0)
		{
			PathNode mv = new PathNode();
			mv.piece = 11;
			mv.from = 4;
			mv.to = 6;
			mv.type = 4;	// kingside castling
			mv.captured = 12;
			moveList.addElement( mv );
		}

		if (pos.canCastle( 1, 2 ) &&
			(pos.getPieceBoard( 13 ) & Board.blackQueensideRookMask) == 0 &&
			(pos.getPieceBoard( 12 ) & Board.blackQueensideRookMask) == 0)
		{
			PathNode mv = new PathNode();
			mv.piece = 11;
			mv.from = 4;
			mv.to = 2;
			mv.type = 8;
			mv.captured = 12;
			moveList.addElement( mv );
		}

		return true;
	}

	private boolean addBlackRookMoves( Board pos, int piece )
	{
		// find the location of all rooks
		long rookLoc = pos.getPieceBoard( piece );

		// optimize empty rook boards
		if (rookLoc == 0)
			return true;

		// the square in which piece resides
		int sq = 0;

		while (true)
		{
			// find the square in which the rook resides
			while (sq < 64)
			{
				if ((Board.squareBits[sq] & rookLoc) != 0)
					break;
				++sq;
			}
			
			for (int i = 0; i < orthogonalRays[sq].length; ++i)
			{
				// get the list of targets
				for (int j = 0; j < orthogonalRays[sq][i].length; ++j)
				{
					int target = orthogonalRays[sq][i][j];
					if ((pos.getPieceBoard( 13 ) & Board.squareBits[target]) != 0)
						break;

					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = target;
					mv.piece = piece;

					if ((pos.getPieceBoard( 12 ) & Board.squareBits[target]) != 0)
					{
						mv.type = 1;	// capture
						mv.captured = pos.findWhitePieceAt( target );

						// if the move is enemy king capture,
						// don't bother adding the attack
						if (mv.captured == 10)
							return false;
						
						moveList.addElement( mv );
						break;
					}
					else
					{
						mv.type = 0;
						mv.captured = 12;
						moveList.addElement( mv );
						continue;
					}
				}
			}

			// remove the piece from the bitboard
			rookLoc ^= Board.squareBits[sq];
			if (rookLoc == 0)
				break;
		}

		return true;
	}

	private boolean addBlackBishopMoves( Board pos, int piece )
	{
		// find the location of all bishops
		long bishopLoc = pos.getPieceBoard( piece );

		// optimize empty bishop boards
		if (bishopLoc == 0)
			return true;

		// the square in which piece resides
		int sq = 0;

		while (true)
		{
			// find the square in which the bishop resides
			while (sq < 64)
			{
				if ((Board.squareBits[sq] & bishopLoc) != 0)
					break;
				++sq;
			}

			for (int i = 0; i < diagonalRays[sq].length; ++i)
			{
				// get the list of targets
				for (int j = 0; j < diagonalRays[sq][i].length; ++j)
				{
					int target = diagonalRays[sq][i][j];
					if ((pos.getPieceBoard( 13 ) & Board.squareBits[target]) != 0)
						break;

					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = target;
					mv.piece = piece;

					if ((pos.getPieceBoard( 12 ) & Board.squareBits[target]) != 0)
					{
						mv.type = 1;	// capture
						mv.captured = pos.findWhitePieceAt( target );

						// if the move is enemy king capture,
						// don't bother adding the attack
						if (mv.captured == 10)
							return false;
						
						moveList.addElement( mv );
						break;
					}
					else
					{
						mv.type = 0;
						mv.captured = 12;
						moveList.addElement( mv );
						continue;
					}
				}
			}

			// remove the piece from the bitboard
			bishopLoc ^= Board.squareBits[sq];
			if (bishopLoc == 0)
				break;
		}

		return true;
	}

	private boolean addBlackKnightMoves( Board pos )
	{
		// find the location of all knights
		long knightLoc = pos.getPieceBoard( 3 );

		// optimized for no knights
		if (knightLoc == 0)
			return true;

		// the square in which piece resides
		int sq = 0;

		while (true)
		{
			// find which square the knight resides on
			while (sq < 64)
			{
				if ((Board.squareBits[sq] & knightLoc) != 0)
					break;
				++sq;
			}

			// get the list of targets
			for (int i = 0; i < knightTargets[sq].length; ++i)
			{
				int target = knightTargets[sq][i];

				// skip landing on squares occupied by own figures
				if ((pos.getPieceBoard( 13 ) & Board.squareBits[target]) != 0)
					continue;

				PathNode mv = new PathNode();
				mv.from = sq;
				mv.to = target;
				mv.piece = 3;

				if ((pos.getPieceBoard( 12 ) & Board.squareBits[target]) != 0)
				{
					mv.type = 1;	// capture
					mv.captured = pos.findWhitePieceAt( target );

					// if the move is enemy king capture,
					// don't bother adding the attack
					if (mv.captured == 10)
						return false;
				}
				else
				{
					mv.type = 0;
					mv.captured = 12;
				}

				moveList.addElement( mv );
			}

			// remove the piece from the bitboard
			knightLoc ^= Board.squareBits[sq];
			if (knightLoc == 0)
				break;
		}

		return true;
	}

	private boolean addBlackPawnMoves( Board pos )
	{
		// find the location of all pawns
		long pawnLoc = pos.getPieceBoard( 1 );

		// optimized for no pawns
		if (pawnLoc == 0)
			return true;

		long occupied = (pos.getPieceBoard( 13 ) |
						 pos.getPieceBoard( 12 ));

		// starting square: pawns are only searched on squares 8 to 55
		int sq = 8;
		int sq1;

		// find the pawn location
		while (true)
		{
			// Black pawns move toward higher square numbers. Pawns on 48..55 promote on their
			// step, and pawns on 8..15 may double-step.
			while (sq < 56)
			{
				if ((Board.squareBits[sq] & pawnLoc) != 0)
					break;
				++sq;
			}

			// no more pawns in the searched range
			if (sq >= 56)
				break;

			// non-capture moves

			// advancement
			sq1 = sq + 8;
			if (!((occupied & Board.squareBits[sq1]) != 0))
			{
				if (sq < 48)
				{
					// not promotion
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 1;
					mv.type = 0;
					moveList.addElement( mv );
					
					if (sq < 16)
					{
						sq1 += 8;
						if (!((occupied & Board.squareBits[sq1]) != 0))
						{
							// pawn on its starting rank can move
							// two spaces in front
							mv = new PathNode();
							mv.from = sq;
							mv.to = sq1;
							mv.piece = 1;
							mv.type = 0;
							moveList.addElement( mv );
						}
					}
				}	// check for promotion moves
				else
				{
					PathNode mv;

					mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 1;
					mv.type = 0x100;	// promotion
					moveList.addElement( mv );

					mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 1;
					mv.type = 0x20;
					moveList.addElement( mv );

					mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 1;
					mv.type = 0x80;
					moveList.addElement( mv );

					mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 1;
					mv.type = 0x40;
					moveList.addElement( mv );
				}
			}

			// Mirror of the white case. File a only has +9, and file h only has +7.
			if ((sq % 8) == 0)
			{
				// pawn capture toward the h-file
				sq1 = sq + 9;
				if ((pos.getPieceBoard( 12 ) & Board.squareBits[sq1]) != 0)
				{
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 1;
					mv.type = 1;
					// capture with promotion
					if (sq1 >= 56)
						mv.type += 0x100;
					mv.captured = pos.findWhitePieceAt( sq1 );

					// if the move is enemy king capture,
					// don't bother adding the attack
					if (mv.captured == 10)
						return false;

					moveList.addElement( mv );

					if (sq1 >= 56)
					{
						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 1;
						mv.type = 33;
						mv.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 1;
						mv.type = 65;
						mv.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 1;
						mv.type = 129;
						mv.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv );
					}
				}
				else if ((pos.enPassantSquare & Board.squareBits[sq1]) != 0)
				{
					// en passant
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 1;
					mv.type = 0x2;
					mv.captured = 0;
					moveList.addElement( mv );
				}
			}
			else if ((sq % 8) == 7)
			{
				// pawn capture toward the a-file
				sq1 = sq + 7;
				if ((pos.getPieceBoard( 12 ) & Board.squareBits[sq1]) != 0)
				{
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.type = 1;
					// capture with promotion
					if (sq1 >= 56)
						mv.type += 0x100;
					mv.piece = 1;
					mv.captured = pos.findWhitePieceAt( sq1 );

					// if the move is enemy king capture,
					// don't bother adding the attack
					if (mv.captured == 10)
						return false;

					moveList.addElement( mv );

					if (sq1 >= 56)
					{
						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 1;
						mv.type = 33;
						mv.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 1;
						mv.type = 65;
						mv.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 1;
						mv.type = 129;
						mv.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv );
					}
				}
				else if ((pos.enPassantSquare & Board.squareBits[sq1]) != 0)
				{
					// en passant
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.type = 0x2;
					mv.piece = 1;
					mv.captured = 0;
					moveList.addElement( mv );
				}
			}
			else
			{
				// pawn capture toward the h-file
				sq1 = sq + 9;
				if ((pos.getPieceBoard( 12 ) & Board.squareBits[sq1]) != 0)
				{
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 1;
					mv.type = 1;
					// capture with promotion
					if (sq1 >= 56)
						mv.type += 0x100;
					mv.captured = pos.findWhitePieceAt( sq1 );

					// if the move is enemy king capture,
					// don't bother adding the attack
					if (mv.captured == 10)
						return false;

					moveList.addElement( mv );

					if (sq1 >= 56)
					{
						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 1;
						mv.type = 33;
						mv.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 1;
						mv.type = 65;
						mv.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv );

						mv = new PathNode();
						mv.from = sq;
						mv.to = sq1;
						mv.piece = 1;
						mv.type = 129;
						mv.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv );
					}
				}
				else if ((pos.enPassantSquare & Board.squareBits[sq1]) != 0)
				{
					// en passant
					PathNode mv = new PathNode();
					mv.from = sq;
					mv.to = sq1;
					mv.piece = 1;
					mv.type = 0x2;
					mv.captured = 0;
					moveList.addElement( mv );
				}

				// pawn capture toward the a-file
				sq1 = sq + 7;
				if ((pos.getPieceBoard( 12 ) & Board.squareBits[sq1]) != 0)
				{
					PathNode mv2 = new PathNode();
					mv2.from = sq;
					mv2.to = sq1;
					mv2.piece = 1;
					mv2.type = 1;
					// capture with promotion
					if (sq1 >= 56)
						mv2.type += 0x100;
					mv2.captured = pos.findWhitePieceAt( sq1 );

					// if the move is enemy king capture,
					// don't bother adding the attack
					if (mv2.captured == 10)
						return false;

					moveList.addElement( mv2 );

					if (sq1 >= 56)
					{
						mv2 = new PathNode();
						mv2.from = sq;
						mv2.to = sq1;
						mv2.piece = 1;
						mv2.type = 33;
						mv2.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv2 );

						mv2 = new PathNode();
						mv2.from = sq;
						mv2.to = sq1;
						mv2.piece = 1;
						mv2.type = 65;
						mv2.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv2 );

						mv2 = new PathNode();
						mv2.from = sq;
						mv2.to = sq1;
						mv2.piece = 1;
						mv2.type = 129;
						mv2.captured = pos.findWhitePieceAt( sq1 );
						moveList.addElement( mv2 );
					}
				}
				else if ((pos.enPassantSquare & Board.squareBits[sq1]) != 0)
				{
					// en passant
					PathNode mv2 = new PathNode();
					mv2.from = sq;
					mv2.to = sq1;
					mv2.type = 0x2;
					mv2.piece = 1;
					mv2.captured = 0;
					moveList.addElement( mv2 );
				}
			}	// pawn capture
				
			// remove the pawn from the working bitboard
			pawnLoc ^= Board.squareBits[sq];
			if (pawnLoc == 0)
				break;
		}

		return true;
	}

	static
	{
		// allocate the arrays for knight and king
		knightTargets = new int[64][];
		kingTargets = new int[64][];

		diagonalRays = new int[64][][];
		orthogonalRays = new int[64][][];

		for (int sq = 0; sq < 64; ++sq)
		{
			// The slot counts must equal the number of non-empty rays built below, because empty
			// rays are skipped and num only counts filled ones. A corner has 1 diagonal and 2
			// orthogonal rays, an edge square has 2 and 3, and an interior square has 4 and 4.
			// Corners are tested first, so the edge test's sq < 7 and sq > 56 never see squares 0
			// or 63.
			if (sq == 0 || sq == 7 || sq == 56 || sq == 63)
			{
				// corner of the board
				diagonalRays[sq] = new int[1][];
				orthogonalRays[sq] = new int[2][];
			}
			else if ((sq % 8) == 0 || ((sq + 1) % 8) == 0 ||
						 sq < 7 || sq > 56)
				{
				// side of the board
				diagonalRays[sq] = new int[2][];
				orthogonalRays[sq] = new int[3][];
			}
			else
			{
				// interior of the board
				diagonalRays[sq] = new int[4][];
				orthogonalRays[sq] = new int[4][];
			}
		}

		// build the knight and king target arrays
		for (int sq = 0; sq < 64; ++sq)
		{
			Vector knights = new Vector();
			Vector king = new Vector();

			// dimension the vectors
			Vector[] diagonals = new Vector[4];
			Vector[] orthogonals = new Vector[4];
			for (int i = 0; i < 4; ++i)
			{
				diagonals[i] = new Vector();
				orthogonals[i] = new Vector();
			}

			// obtain the current file
			int file = sq % 8;

			// generate the targets
			for (int i = 0; i < 4; ++i)
			{
				// Table row i selects the mover: 0 knight, 1 diagonal slider, 2 orthogonal slider,
				// 3 king. directionCount and slidingFlags are indexed the same way.
				for (int j = 0; j < directionCount[i]; ++j)
				{
					int probe = sq;

					while (true)
					{
						// The board is padded to 10x12 so one lookup replaces all edge tests. Any
						// off-board step lands on a -1 entry. For example, square 0 maps to
						// mailbox 21, and the knight offset -21 gives mailbox 0, which holds -1,
						// so the ray stops. Two border rows are needed above and below because
						// knight offsets of ±19 and ±21 jump two ranks. One border column per side
						// is enough because the row width of 10 wraps a two-file jump onto the
						// opposite border column.
						probe = mailboxToSquare[
							squareToMailbox[probe] + directionOffsets[i][j]];

						if (probe == -1)
							break;

						if (i == 0)
						{
							// knight targets
							knights.addElement( new Integer( probe ));
						}
						else if (i == 1)
						{
							// diagonal targets
							int currentFile = probe % 8;
							// Square numbers grow toward the south. A larger probe lies south, and
							// comparing files splits west from east. For example, from sq 27 (file
							// 3), probe 34 (file 2) is SW and probe 36 (file 4) is SE.
							if (probe > sq)
							{
								if (currentFile < file)
								{
									// SW vector
									diagonals[0].addElement( new Integer( probe ));
								}
								else
								{
									// SE vector
									diagonals[1].addElement( new Integer( probe ));
								}
							}
							else
							{
								if (currentFile < file)
								{
									// NW vector
									diagonals[2].addElement( new Integer( probe ));
								}
								else
								{
									// NE vector
									diagonals[3].addElement( new Integer( probe ));
								}
							}
						}
						else if (i == 2)
						{
							// orthogonal targets
							if (probe > sq)
							{
								// head in the southern direction
								if (((probe - sq) % 8) == 0)
								{
									// S vector
									orthogonals[0].addElement( new Integer( probe ));
								}
								else
								{
									// E vector
									orthogonals[3].addElement( new Integer( probe ));
								}
							}
							else
							{
								// head in the northern direction
								if (((sq - probe) % 8) == 0)
								{
									// N vector
									orthogonals[1].addElement( new Integer( probe ));
								}
								else
								{
									// W vector
									orthogonals[2].addElement( new Integer( probe ));
								}
							}
						}
						else if (i == 3)
						{
							// only one move for king
							king.addElement( new Integer( probe ));
							// The king leaves after its first step without reaching the
							// slidingFlags test. Knights stop there through slidingFlags instead.
							break;
						}

						// non-sliding pieces stop after one step
						if (!slidingFlags[i])
							break;
					}
				}
			}

			// build the knight target
			knightTargets[sq] = new int[knights.size()];
			for (int i = 0; i < knights.size(); ++i)
			{
				// java conversion from Object to Integer
				int value = ((Integer)knights.elementAt( i )).intValue();
				knightTargets[sq][i] = value;
			}

			// build the diagonal targets
			int num = 0;
			for (int i = 0; i < 4; ++i)
			{
				if (diagonals[i].size() == 0)
					continue;

				// Rays are stored nearest square first, because the probe walks outward. The
				// generators rely on that order to stop at the first blocker.
				diagonalRays[sq][num] = new int[diagonals[i].size()];
				for (int j = 0; j < diagonals[i].size(); ++j)
				{
					// java conversion from Object to Integer
					int value = ((Integer)diagonals[i].elementAt( j )).intValue();
					diagonalRays[sq][num][j] = value;
				}
				++num;
			}

			// build the orthogonal targets
			num = 0;
			for (int i = 0; i < 4; ++i)
			{
				if (orthogonals[i].size() == 0)
					continue;
				
				orthogonalRays[sq][num] = new int[orthogonals[i].size()];
				for (int j = 0; j < orthogonals[i].size(); ++j)
				{
					// java conversion from Object to Integer
					int value = ((Integer)orthogonals[i].elementAt( j )).intValue();
					orthogonalRays[sq][num][j] = value;
				}
				++num;
			}

			// build the king targets
			kingTargets[sq] = new int[king.size()];
			for (int i = 0; i < king.size(); ++i)
			{
				// java conversion from Object to Integer
				int value = ((Integer)king.elementAt( i )).intValue();
				kingTargets[sq][i] = value;
			}
		}
	}

	/**
	 * moveList is made once and cleared by each generateMoves call. Because every call reuses it,
	 * one instance must not be used from two threads at once.
	 */
	public MoveGenerator()
	{
		// create a vector for re-use
		moveList = new Vector();
	}
}
