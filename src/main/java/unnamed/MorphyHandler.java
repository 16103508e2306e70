package unnamed;

import java.util.Vector;

/**
 * Chess handler driven by numeric commands from the script VM; replies go back as "Morphy" bundles
 * through the first VM seen.
 */
public final class MorphyHandler extends ProtocolHandler {
	
	//----------
	// state
	//----------
	
	private final Board position;
	private final MoveGenerator rules;
	private ScriptVm replyVm;
	private boolean promotionPending;
	private PathNode pendingMove;
	private MoveSearcher searcher;
	
	//----------
	// lifecycle
	//----------
	
	public MorphyHandler() {
		
		position = new Board();
		rules = new MoveGenerator();
		searcher = new MoveSearcher();
		searcher.timeLimit = 10000;
	}
	
	//----------
	// interface suite
	//----------
	
	public void handle(int command, int payload, ScriptVm vm) {
		
		if (replyVm == null) {
			// Only the first VM is kept; every later reply goes to it even when handle is called
			// with another.
			replyVm = vm;
		}
		
		switch (command) {
			
			case 0: reset();                          break;
			case 1: readMove(vm);                     break;
			case 2: requestMove();                    break;
			case 3: applyPromotion(vm);               break;
			case 4: vm.pushString(describePosition());break;
			case 5: vm.pushBool(loadPosition(vm));    break;
			case 6: vm.pushString(listTargets(vm));   break;
			case 7: handleOption(vm);                 break;
		}
	}
	
	/** reset the session to a starting position */
	private void reset() {
		
		position.resetToStartPosition();
		// the move list that listTargets reads
		rules.generateMoves(position);
		pendingMove = null;
		promotionPending = false;
	}
	
	/** read a player move */
	private void readMove(ScriptVm vm) {
		
		if (promotionPending) {
			// A pending promotion blocks new moves until command 3 supplies the piece.
			sendError(pendingMove.from, pendingMove.to, "waiting for promotion event");
			return;
		}
		
		// Arguments are evaluated left to right, so the first pop is the drop marker, then source,
		// then destination.
		PathNode move = parseMove(vm.popInt(), vm.popInt(), vm.popInt());
		if (move != null) {
			submitMove(move);
		}
	}
	
	/** request an engine move */
	private void requestMove() {
		
		playMove(searcher.findBestMove(position));
	}
	
	private void applyPromotion(ScriptVm vm) {
		
		// Ignored unless parseMove stored a pawn move awaiting its piece choice.
		if (! promotionPending) {
			return;
		}
		
		int pieceID = vm.popInt();
		
		switch (pieceID) {
			
			case 1:
				// Piece IDs 1 to 4 set flag bits 32, 64, 128 and 256, which playMove masks with
				// 0x1e0 and maps back to 1 to 4.
				pendingMove.type += 32;
			  break;
			
			case 2:
				pendingMove.type += 64;
			  break;
			
			case 3:
				pendingMove.type += 128;
			  break;
			
			case 4:
				pendingMove.type += 256;
			  break;
			
			default:
				throw new IllegalArgumentException("unrecognized promotion piece ID: " + pieceID);
		}
		
		submitMove(pendingMove);
		promotionPending = false;
		pendingMove = null;
	}
	
	/** describe the current position */
	private String describePosition() {
		
		return position.toFen();
	}
	
	/** load a position; false if it is rejected */
	private boolean loadPosition(ScriptVm vm) {
		
		String   fen = vm.popString();
		boolean valid = false;
		
		try {
			// Only IllegalStateException counts as rejection; any other exception propagates to
			// the caller.
			position.loadFen(fen);
			rules.generateMoves(position);
			valid = true;
			
		} catch (final IllegalStateException stateEx) {
			// rejected input leaves valid false
		}
		
		return valid;
	}
	
	private String listTargets(ScriptVm vm) {
		
		int square = vm.popInt();
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < 64; i ++) {
			if ((i != square) && (rules.findMove(square, i) != null)) {
				// Each target is two digits, so 5 and 12 give "0512".
				if (i < 10) {
					list.append("0");
				}
				list.append(i);
			}
		}
		return list.toString();
	}
	
	private void handleOption(ScriptVm vm) {
		
		int option = vm.popInt();
		int value = vm.popInt();
		
		switch (option) {
			case 0: setDifficulty(value); break;
		}
	}
	
	//----------
	// outputs
	//----------
	
	private void sendError(int squareFrom, int squareTo, String message) {
		
		Vector payload = new Vector();
		payload.addElement(new Integer(squareFrom));
		payload.addElement(new Integer(squareTo));
		payload.addElement(message);
		replyVm.loadBundle("Morphy", 0, this, payload);
	}
	
	private void sendMove(int sq1, int sq2, boolean inCheck, int promotion, int epTarget) {
		
		Vector payload = new Vector();
		payload.addElement(new Integer(sq1));
		payload.addElement(new Integer(sq2));
		payload.addElement(new Boolean(inCheck));
		payload.addElement(new Integer(promotion));
		payload.addElement(new Integer(epTarget));
		replyVm.loadBundle("Morphy", 1, this, payload);
	}
	
	private void sendPromotionPrompt(int square) {
		
		Vector payload = new Vector();
		payload.addElement(new Integer(square));
		replyVm.loadBundle("Morphy", 2, this, payload);
	}
	
	private void sendResult(int condition, int reason) {
		
		Vector payload = new Vector();
		payload.addElement(new Integer(condition));
		payload.addElement(new Integer(reason));
		replyVm.loadBundle("Morphy", 3, this, payload);
	}
	
	//----------
	// implementation
	//----------
	
	private void submitMove(PathNode move) {
		
		if (move != null) {
			playMove(move);
		}
	}
	
	private void playMove(PathNode move) {
		int side;
		side = position.sideToMove;
		
		// Type 16 is the drop-marker move from parseMove; it is reported with side to move and the
		// board is never changed.
		if (move.type == 16) {
			sendMove(
				move.from,
				move.to,
				false,
				0,
				-1
			);
			if (side == 0) {
				move.piece = 10;
				
				sendResult(1, 2);
				
			} else {
				move.piece = 11;
				
				sendResult(0, 2);
			}
			return;
		}
		
		// determine the en passant target
		int epTarget = -1;
		// Computed before applyMove, since the board and side to move change afterwards; the
		// target lies one rank behind the destination.
		if (position.enPassantSquare != -1L) {
			if (move.type == 2) {
				if (side == 0) {
					epTarget = move.to + 8;
				} else {
					epTarget = move.to - 8;
				}
			}
		}
		
		// apply the move to the board
		position.applyMove(move);
		
		// A halfmove clock of 100 is the fifty-move rule; the move is sent before the draw.
		if ((position.halfmoveClock == 100) || position.hasOnlyKings()) {
			sendMove(
				move.from,
				move.to,
				false,
				0,
				-1
			);
			sendResult(2, 3);
			return;
		}
		
		if (rules.isCheckmate(position)) {
			sendMove(
				move.from,
				move.to,
				false,
				0,
				-1
			);
			// Checked after applyMove, so sideToMove is now the opponent of the mover.
			if (position.sideToMove == 0) {
				sendResult(1, 0);
			} else {
				sendResult(0, 0);
			}
			
		} else if (rules.isStalemate(position)) {
			sendMove(
				move.from,
				move.to,
				false,
				0,
				-1
			);
			sendResult(2, 1);
			
		} else {
			boolean inCheck = rules.isInCheck(position);
			// promotion bits of the move, mapped to a piece ID
			int payload = move.type & 0x1e0;
			
			switch (payload) {
				
				case 32:
					payload = 1;
				  break;
				
				case 64:
					payload = 2;
				  break;
				
				case 128:
					payload = 3;
				  break;
				
				case 256:
					payload = 4;
				  break;
			}
			
			// store the move list for generating user options
			rules.generateMoves(position);
			
			sendMove(
				move.from,
				move.to,
				inCheck,
				payload,
				epTarget
			);
		}
	}
	
	private PathNode parseMove(int dropMarker, int square1, int square2) {
		
		PathNode move = new PathNode();
		
		// A drop marker of 1 ignores both squares and yields the type-16 move.
		if (dropMarker == 1) {
			move.type = 16;
			return move;
		} else {
			move.from = square1;
			move.to = square2;
		}
		
		if ((move.from < 0) || (move.from > 63)) {
			System.out.println("*** illegal source square: " + square1);
			sendError(square1, square2, "illegal source square: " + square1);
			return null;
		}
		
		if ((move.to < 0) || (move.to > 63)) {
			System.out.println("*** illegal destination square: " + square2);
			sendError(square1, square2, "illegal destination square: " + square2);
			return null;
		}
		
		// classify the move
		int side, opponent;
		side = position.sideToMove;
		opponent = (side + 1) % 2;
		
		move.piece = position.findPieceIndex(side, move.from);
		
		// verify that the source square contains one of the moving player's
		// pieces
		if (move.piece == 12) {
			sendError(
				square1,
				square2,
				"no piece for this player at square: " + move.from
			);
			return null;
			
		} else {
			// verify that the destination square does not contain one of the
			// moving player's pieces
			if (position.findPieceIndex(side, move.to) != 12) {
				System.out.println("*** white can't capture own piece at square " + move.to);
				sendError(square1, square2, "white can't capture own piece at square: " + move.to);
				return null;
			}
		}
		
		move.captured = position.findPieceIndex(opponent, move.to);
		
		if (((position.enPassantSquare & (1L << move.to)) != 0L)
				&& (position.findPieceIndex(side, move.from) - side == 0)) {
			// en passant, by a pawn; any other piece makes a plain move there
			move.type = 2;
			
			if (side == 0) {
				move.captured = 1;
			} else {
				move.captured = 0;
			}
			
		} else if (move.captured != 12) {
			// capture
			move.type = 1;
			
		} else {
			// a king moving two squares castles
			if ((move.piece == 10) && ((move.from - move.to) == 2)) {
				move.type = 8;
				
			} else if ((move.piece == 10) && ((move.from - move.to) == -2)) {
				move.type = 4;
				
			} else if ((move.piece == 11) && ((move.from - move.to) == 2)) {
				move.type = 8;
				
			} else if ((move.piece == 11) && ((move.from - move.to) == -2)) {
				move.type = 4;
				
			} else {
				// plain move
				move.type = 0;
			}
		}
		
		// A pawn reaching the last rank is checked as a queen promotion before the prompt.
		boolean promotes = ((move.piece == 0) && (move.to < 8)) || ((move.piece == 1) && (move.to > 55));
		if (promotes) {
			move.type += 256;
		}
		
		// check for illegal moves
		rules.generateMoves(position);
		if (! rules.containsMove(move)) {
			sendError(square1, square2, "illegal move for piece");
			return null;
		} else {
			// A copy is tested with a fresh generator, so neither the live position nor the rules
			// move list is touched.
			Board trial = new Board(position);
			trial.applyMove(move);
			if (! new MoveGenerator().generateMoves(trial)) {
				sendError(square1, square2, "move leaves king in check");
				return null;
			}
		}
		
		// wait for promotion prompt answer
		if (promotes) {
			move.type -= 256;
			pendingMove = move;
			promotionPending = true;
			sendPromotionPrompt(move.to);
			return null;
		}
		return move;
	}
	
	/**
	 * Options 0 to 4 give increasing search times; any other value is printed and the previous
	 * limit stays.
	 */
	private void setDifficulty(int level) {
		
	switch (level) {
	  case 0:
	    searcher.timeLimit = 2000;
	    break;
	  
	  case 1:
	    searcher.timeLimit = 6000;
	    break;
	  
	  case 2:
	    searcher.timeLimit = 10000;
	    break;
	  
	  case 3:
	    searcher.timeLimit = 14000;
	    break;
	  
	  case 4:
	    searcher.timeLimit = 20000;
	    break;
	  
	  default:
	    System.out.println("unrecognized difficulty option: " + level);
	    break;
	}
	}
}
