package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * A chess board state.
 */
public final class Board {
    
    /** used for calculating Zobrist hashes. */
    private static final int[][]
        zobristKeys;
    
    /** used for calculating Zobrist lock values. */
    private static final int[][]
        zobristLockKeys;
    
    /** hash of piece names to integer codes representing those names. */
    private static final Hashtable
        pieceCodes;
    
    /** piece-to piece-name (in algebraic notation) mapping. */
    private static final String[]
        pieceSymbols;
    
    /** piece-to-material-value mapping. */
    private static final int[]
        pieceMaterial;
    
    /** squares held by a castling move, per color. */
    private long[]
        heldBits = new long[2];
    
    /** used for testing white-kingside castling access. */
    public static long
        whiteKingsideMask;
    
    /** used for testing white-queenside castling access. */
    public static long
        whiteQueensideMask;
    
    /** used for testing black-kingside castling access. */
    public static long
        blackKingsideMask;
    
    /** used for testing black-queenside castling access. */
    public static long
        blackQueensideMask;
    
    /** used for testing appropriate white-kingside rook-safety. */
    public static long
        whiteKingsideRookMask;
    
    /** used for testing appropriate white-queenside rook-safety. */
    public static long
        whiteQueensideRookMask;
    
    /** used for testing appropriate black-kingside rook-safety. */
    public static long
        blackKingsideRookMask;
    
    /** used for testing appropriate black-queenside rook-safety. */
    public static long
        blackQueensideRookMask;
    
    
    /* Per-piece bitboards (0-11), followed by the white and black occupancy boards (12, 13). */
    public final long[]
        pieceBoards = new long[14];
    
    /** single-bit masks for each square. */
    public static final long[]
        squareBits = new long[64];
    
    /** castling rights: white kingside, black kingside, white queenside, black queenside. */
    public final boolean[]
        castlingRights = new boolean[4];
    
    /** whether each color has castled. */
    public final boolean[]
        castled = new boolean[2];
    
    /** if the board allows en-passant, this value will be non-zero. */
    public long
        enPassantSquare;
    
    /** material score by color. */
    public int[]
        materialScores = new int[2];
    
    /** pawn counts per color. */
    public int[]
        pawnCounts = new int[2];
    
    /** 0 for white, 1 for black. */
    public int
        sideToMove;
    
    /** the fullmove number. */
    public int
        fullmoveNumber;
    
    /** the halfmove (incremented when a non-pawn move is executed) clock. */
    public int
        halfmoveClock;
    
    /** a list of moves that have been played so far in the game. */
    public Vector
        moveHistory = new Vector(); // move history
    
    
    /*************************************************************************
        Initialization (deals mainly with the initialization of necessary
        constants).
    *************************************************************************/
    
    /**
     * Performs any necessary static-class initialization.
     */
    static
    {
        // set up the square bit lookups.
        int i;
        for ( i = 0; i < 64; i++ )
            squareBits[i] = ( 1L << i );
        
        // initialize the Zobrist keys...
        Random r = new Random();
        zobristKeys = new int[12][64];
        zobristLockKeys = new int[12][64];
        for ( i = 0; i < 12; i++ ) {
            for ( int j = 0; j < 64; j++ )  {
                // Two independent key tables give a hash plus a second lock value, used together
                // to tell apart positions whose hashes collide.
                zobristKeys[i][j] = r.nextInt();
                zobristLockKeys[i][j] = r.nextInt();
            }
        }
        
        // finish initializing the castling access mask.
        whiteKingsideMask = squareBits[60] | squareBits[61];
        whiteQueensideMask = squareBits[60] | squareBits[59];
        blackKingsideMask = squareBits[4] | squareBits[5];
        blackQueensideMask = squareBits[4] | squareBits[3];
        whiteKingsideRookMask =
            ( squareBits[61] | squareBits[62] );
        whiteQueensideRookMask =
            ( squareBits[59] | squareBits[58] | squareBits[57] );
        blackKingsideRookMask =
            ( squareBits[5] | squareBits[6] );
        blackQueensideRookMask =
            ( squareBits[3] | squareBits[2] | squareBits[1] );
        
        // set up the piece-mapping tables...
        pieceCodes = new Hashtable();
        // White pieces use even codes and black the odd code after them, so piece % 2 gives the
        // color and piece - color gives the type.
        pieceCodes.put( "K", new Integer( 10 ) );
        pieceCodes.put( "k", new Integer( 11 ) );
        pieceCodes.put( "Q", new Integer( 8 ) );
        pieceCodes.put( "q", new Integer( 9 ) );
        pieceCodes.put( "R", new Integer( 6 ) );
        pieceCodes.put( "r", new Integer( 7 ) );
        pieceCodes.put( "B", new Integer( 4 ) );
        pieceCodes.put( "b", new Integer( 5 ) );
        pieceCodes.put( "N", new Integer( 2 ) );
        pieceCodes.put( "n", new Integer( 3 ) );
        pieceCodes.put( "P", new Integer( 0 ) );
        pieceCodes.put( "p", new Integer( 1 ) );
        
        pieceSymbols = new String[12];
        pieceSymbols[10] = "K";
        pieceSymbols[11] = "k";
        pieceSymbols[8] = "Q";
        pieceSymbols[9] = "q";
        pieceSymbols[6] = "R";
        pieceSymbols[7] = "r";
        pieceSymbols[4] = "B";
        pieceSymbols[5] = "b";
        pieceSymbols[2] = "N";
        pieceSymbols[3] = "n";
        pieceSymbols[0] = "P";
        pieceSymbols[1] = "p";
        
        // set up the material values...
        pieceMaterial = new int[12];
        // Kings carry 2000 so that a side's material never drops to zero while its king remains;
        // hasOnlyKings depends on this value.
        pieceMaterial[10] = 2000;
        pieceMaterial[11] = 2000;
        pieceMaterial[8] = 900;
        pieceMaterial[9] = 900;
        pieceMaterial[6] = 500;
        pieceMaterial[7] = 500;
        pieceMaterial[4] = 300;
        pieceMaterial[5] = 300;
        pieceMaterial[2] = 300;
        pieceMaterial[3] = 300;
        pieceMaterial[0] = 100;
        pieceMaterial[1] = 100;
    }
    
    /**
     * Constructs a new board.
     */
    public Board()
    {
        // use initial board values
        this.sideToMove = 0;
        this.fullmoveNumber = 0;
        // Starts the halfmove clock at 1 and the fullmove number at 0, which differ from the
        // values loadFen sets for the start position.
        this.halfmoveClock = 1;
        this.enPassantSquare = 0;
    }
    
    /**
     * Constructs a duplicate board.
     */
    public Board( Board source )
    {
        enPassantSquare = source.enPassantSquare;
        
        // deep-copy the board
        int i;
        for ( i = 0; i < 4; i++ )
            castlingRights[i] = source.castlingRights[i];
        for ( i = 0; i < 14; i++ )
            pieceBoards[i] = source.pieceBoards[i];
        for ( i = 0; i < 2; i++ ) {
            castlingRights[i] = source.castlingRights[i];
            castled[i] = source.castled[i];
            materialScores[i] = source.materialScores[i];
            pawnCounts[i] = source.pawnCounts[i];
            heldBits[i] = source.heldBits[i];
            castled[i] = source.castled[i];
        }
        sideToMove = source.sideToMove;
        enPassantSquare = source.enPassantSquare;
        halfmoveClock = source.halfmoveClock;
        fullmoveNumber = source.fullmoveNumber;
        
        // copy the move history...
        int size = source.moveHistory.size();
        // Only references are copied, so both boards share the same move objects while keeping
        // separate lists.
        for ( i = 0; i < size; i++ )
            this.moveHistory.addElement( source.moveHistory.elementAt( i ) );
    }
    
    /**
     * Determines whether the board contains only kings.
     */
    public boolean hasOnlyKings()
    {
        // Each side's material includes its king's 2000, so scores equal to exactly that mean no
        // other pieces remain, given that material is kept in step by addPiece and removePiece.
        if ( materialScores[0] == Board.pieceMaterial[10]
            && materialScores[1] == Board.pieceMaterial[11] )
            return true;
        return false;
    }
    
    /**
     * Fetches the references bitboard.
     */
    public long getPieceBoard( int piece )
    {
        return pieceBoards[piece];
    }
    
    
    /**
     * Queries a castling right.
     */
    public boolean canCastle( int color, int side )
    {
        // Index color + side matches the castlingRights layout only when side is 0 for kingside
        // and 2 for queenside.
        return castlingRights[color + side];
    }
    
    /**
     * Fetches a held-bit board.
     */
    public long getHeldBits( int color )
    {
        return heldBits[color];
    }
    
    /**
     * Stores a held bit.
     */
    public void setHeldBits( int color, long bits )
    {
        heldBits[color] = bits;
        // The held squares are added to the king board and the occupancy board, so they count as
        // occupied by the king.
        pieceBoards[10 + color] |= heldBits[color];
        pieceBoards[12 + color] |= heldBits[color];
    }
    
    /**
     * Clears a held bit.
     */
    public void clearHeldBits( int color )
    {
        // XOR undoes setHeldBits only if the held bits were set and the king and occupancy boards
        // have not changed on those squares since then.
        pieceBoards[10 + color] ^= heldBits[color];
        pieceBoards[12 + color] ^= heldBits[color];
        // restore the rook squares in the occupancy board
        pieceBoards[12 + color] |= pieceBoards[6 + color];
        heldBits[color] = 0;
    }
    
    
    /**
     * Finds the type of white piece (if any is at the referenced square).
     */
    public int findWhitePieceAt( int square )
    {
        return findPieceIndex( 0, square );
    }
    
    /**
     * Finds the type of black piece (if any is at the referenced square).
     */
    public int findBlackPieceAt( int square )
    {
        return findPieceIndex( 1, square );
    }
    
    /**
     * Toggles whose turn it is to move.
     */
    public void toggleSideToMove()
    {
        if ( sideToMove == 0 )
            sideToMove = 1;
        else
            sideToMove = 0;
    }
    
    /**
     * Loads a FEN position string, quickly...
     */
    public void loadFen( String fen ) throws IllegalStateException
    {
        // All bitboards are cleared, and so are material scores, pawn counts, held bits and the
        // castled flags, so nothing carries over from the previous position.
        clearBoards();
        for ( int i = 0; i < 2; i++ ) {
            materialScores[i] = 0;
            pawnCounts[i] = 0;
            heldBits[i] = 0;
            castled[i] = false;
        }
        
        String[] tup = new String[6];
        int index = fen.indexOf( " " );
        tup[0] = fen.substring( 0, index );
        int temp = index + 1;
        
        // Searching from temp + 1 assumes each field holds at least one character; a missing space
        // makes indexOf return -1 and substring throw.
        index = fen.indexOf( " ", temp+1 );
        tup[1] = fen.substring( temp, index );
        temp = index + 1;
        
        index = fen.indexOf( " ", temp+1 );
        tup[2] = fen.substring( temp, index );
        temp = index + 1;
        
        index = fen.indexOf( " ", temp+1 );
        tup[3] = fen.substring( temp, index );
        temp = index + 1;
        
        index = fen.indexOf( " ", temp+1 );
        tup[4] = fen.substring( temp, index );
        temp = index + 1;
        
        tup[5] = fen.substring( temp );
        
        /* --- PIECE PLACEMENT HANDLING --- */
        int p = 0;
        // Squares run from 0 at a8 to 63 at h1, in the same order FEN lists them, so p only needs
        // to advance by digits and pieces; '/' is skipped.
        for ( int i = 0; i < tup[0].length(); i++ ) {
            char c = tup[0].charAt( i );
            if ( c != '/' ) {
                if ( Character.isDigit( c ) ) {
                    p += Character.digit( c, 10 );
                }
                else {
                    Object o = pieceCodes.get( c + "" );
                    if ( o == null )
                        throw new IllegalStateException( "unrecognized piece on square " + p + ": " + c );
                    else
                        addPiece( p, ( ( Integer ) o ).intValue() );
                    p++;
                }
            }
        }
        
        /* --- ACTIVE COLOR HANDLING */
        if ( tup[1].equals( "w" ) )
            sideToMove = 0;
        else if ( tup[1].equals( "b" ) )
            sideToMove = 1;
        else
            throw new IllegalStateException( "unrecognized active color: " + tup[1] );
        
        /* --- CASTLING AVAILABILITY HANDLING --- */
        if ( tup[2].equals( "-" ) ) {
            for ( int i = 0; i < 4; i++ )
                castlingRights[i] = false;
        }
        else {
            castlingRights[0] = ( tup[2].indexOf( "K" ) > -1 );
            castlingRights[2] = ( tup[2].indexOf( "Q" ) > -1 );
            castlingRights[1] = ( tup[2].indexOf( "k" ) > -1 );
            castlingRights[3] = ( tup[2].indexOf( "q" ) > -1 );
        }
        
        /* --- EN PASSANT HANDLING --- */
        if ( !tup[3].equals( "-" ) ) {
            // Only the file letter and rank digit are read; a badly formed square may throw from
            // squareFromAlgebraic or index out of range.
            int offset = squareFromAlgebraic( tup[3] );
            enPassantSquare = squareBits[offset];
        }
        else {
            enPassantSquare = 0;
        }
        
        /* --- HALFMOVE COUNTER HANDLING --- */
        try {
            halfmoveClock = Integer.parseInt( tup[4] );
        } catch ( Exception e ) {
            throw new IllegalStateException( "invalid halfmove clock: '" + tup[4] + "'" );
        }
        
        /* --- FULLMOVE COUNTER HANDLING --- */
        try {
            fullmoveNumber = Integer.parseInt( tup[5] );
        } catch ( Exception e ) {
            throw new IllegalStateException( "invalid fullmove number: '" + tup[5] + "'" );
        }
        
        // now clear the old move history...
        moveHistory.removeAllElements();
    }
    
    /**
     * Fetches the FEN notation for the current board state.
     */
    public String toFen()
    {
        // The square loop below matches the FEN order, with rank 0 being the eighth rank.
        StringBuffer fen = new StringBuffer( 64 );
        
        // cycle through the board in the normal manner...
        for ( int rank = 0; rank < 8; rank++ ) {
            int atom = 0;
            for ( int file = 0; file < 8; file++ ) {
                int square = ( rank*8 )+file;
                boolean used = false;
                for ( int piece = 0; piece < 12; piece++ ) {
                    // Held bits on a king board mark castling squares, not the king.
                    long held = piece >= 10 ? heldBits[piece - 10] : 0;
                    if ( ( pieceBoards[piece] & ~held & squareBits[square] ) != 0 ) {
                        used = true;
                        // Any run of empty squares is written before the piece so that runs stay
                        // in order.
                        if ( atom != 0 ) {
                            fen.append( atom );
                            atom = 0;
                        }
                        fen.append( pieceSymbols[piece] );
                        break;
                    }
                }
                if ( !used ) {
                    atom++;
                }
            }
            if ( atom != 0 )
                fen.append( atom );
            if ( rank != 7 )
                fen.append( "/" );
        }
        fen.append( " " );
        if ( sideToMove == 0 )
            fen.append( "w" );
        else
            fen.append( "b" );
        fen.append( " " );
        
        // track whether or not there are any valid castling rights
        boolean cr = false;
        
        // Rights are written in FEN order KQkq, which differs from the array order.
        if ( castlingRights[0] ) {
            fen.append( "K" );
            cr = true;
        }
        if ( castlingRights[2] ) {
            fen.append( "Q" );
            cr = true;
        }
        if ( castlingRights[1] ) {
            fen.append( "k" );
            cr = true;
        }
        if ( castlingRights[3] ) {
            fen.append( "q" );
            cr = true;
        }
        if ( !cr )
            fen.append( "-" );
        fen.append( " " );
        
        if ( enPassantSquare != 0L ) {
            // enPassantSquare holds a single bit; the loop turns it back into an index.
            for ( int i = 0; i < 64; i++ ) {
                if ( ( squareBits[i] & enPassantSquare ) != 0L ) {
                    fen.append( squareToAlgebraic( i ) );
                    break;
                }
            }
        }
        else {
            fen.append( "-" );
        }
        fen.append( " " );
        fen.append( halfmoveClock );
        fen.append( " " );
        fen.append( fullmoveNumber );
        return fen.toString();
    }
    
    /**
     * Executes the specified move on this board.
     */
    public void applyMove( PathNode move )
    {
        // The low five bits of type select the move type and any bit from 32 up marks a promotion;
        // piece holds the moving piece index, from the origin square, to the destination and
        // captured the captured piece.
        boolean promotion = ( move.type >= 32 );
        int movetype = ( move.type & 0x1f );
        // Piece indices alternate by color, so index % 2 gives 0 for white and 1 for black.
        int color = ( move.piece % 2 );
        
        // Handle the various types of moves.
        switch ( movetype ) {
            // normal move
            case 0: {
                removePiece( move.from, move.piece );
                addPiece( move.to, move.piece );
                break;
            }
            
            // capture
            case 1: {
                // The captured piece is removed first so that the destination bit is clear before
                // the mover is added; addPiece ORs bits, but removePiece XORs them, so removing a
                // piece that is not present would set its bit instead of clearing it.
                removePiece( move.to, move.captured );
                removePiece( move.from, move.piece );
                addPiece( move.to, move.piece );
                break;
            }
            
            // en-passant capture
            case 2: {
                removePiece( move.from, move.piece );
                addPiece( move.to, move.piece );
                // The captured pawn stands one rank behind the destination from the mover's side;
                // square 0 is a8, so for a white mover that is to + 8.
                if ( ( move.piece % 2 ) == 0 )
                    removePiece( move.to + 8, move.captured );
                else
                    removePiece( move.to - 8, move.captured );
                break;
            }
            
            // kingside castle
            case 4: {
                removePiece( move.from, move.piece );
                addPiece( move.to, move.piece );
                // Rook indices are 6 for white and 7 for black.
                int castledRook = 6 + ( move.piece % 2 );
                // With the king on from, the kingside rook starts three files to the right and
                // lands just right of the king's origin, e.g. e1 = 60 sends the rook from 63 to
                // 61.
                removePiece( move.from + 3, castledRook );
                addPiece( move.from + 1, castledRook );
                // Held bits mark the king's origin and passed-over square as occupied by the king,
                // so the castling path can be tested later; clearHeldBits must be called before
                // those squares are used again.
                if ( color == 0 )
                    setHeldBits( color, whiteKingsideMask );
                else
                    setHeldBits( color, blackKingsideMask );
                castled[color] = true;
                break;
            }
            
            // queenside castle
            case 8: {
                removePiece( move.from, move.piece );
                addPiece( move.to, move.piece );
                int castledRook = 6 + ( move.piece % 2 );
                // The queenside rook starts four files left of the king and lands one file left of
                // its origin, e.g. 60 sends the rook from 56 to 59.
                removePiece( move.from - 4, castledRook );
                addPiece( move.from - 1, castledRook );
                if ( color == 0 )
                    setHeldBits( color, whiteQueensideMask );
                else
                    setHeldBits( color, blackQueensideMask );
                castled[color] = true;
                break;
            }
            
            // these move types leave the pieces untouched
            case 16:
            case 17:
                break;
            
            default: {
                throw new IllegalStateException( "unrecognized move constant: " + movetype );
            }
        }
        
        // check for promotions
        if ( promotion ) {
            // Masking with 0x1e0 keeps one promotion bit: 32 knight, 64 bishop, 128 rook, 256
            // queen; type values with several such bits fall to the default and throw.
            int promotionType = ( move.type & 0x1e0 );
            color = ( move.piece % 2 );
            
            switch ( promotionType ) {
                // knight
                case 32: {
                    // The piece just placed on to is the pawn given by piece, so it is swapped
                    // for the promoted piece of the same color.
                    removePiece( move.to, move.piece );
                    addPiece( move.to, 2 + color );
                    break;
                }
                
                // bishop
                case 64: {
                    removePiece( move.to, move.piece );
                    addPiece( move.to, 4 + color );
                    break;
                }
                
                // rook
                case 128: {
                    removePiece( move.to, move.piece );
                    addPiece( move.to, 6 + color );
                    break;
                }
                
                // queen
                case 256: {
                    removePiece( move.to, move.piece );
                    addPiece( move.to, 8 + color );
                    break;
                }
                
                default: {
                    throw new IllegalStateException( "unrecognized promotion type: " + promotionType );
                }
            }
        }
        
        // update the en-passant square, if necessary
        if ( move.piece == 0 && ( move.from - move.to ) == 16 )
            enPassantSquare = squareBits[move.to + 8];
        else if ( move.piece == 1 && ( move.to - move.from ) == 16 )
            enPassantSquare = squareBits[move.from + 8];
        else
            enPassantSquare = 0;
        
        // update the castling rights...
        switch ( move.piece ) {
            // white king
            case 10: {
                castlingRights[0] = false;
                castlingRights[2] = false;
                break;
            }
            
            // black king
            case 11: {
                castlingRights[1] = false;
                castlingRights[3] = false;
                break;
            }
            
            default:
                break;
        }
        
        // a move from a corner square gives up castling on that side
        switch ( move.from ) {
            case 0: {
                castlingRights[3] = false;
                break;
            }
            case 7: {
                castlingRights[1] = false;
                break;
            }
            case 56: {
                castlingRights[2] = false;
                break;
            }
            case 63: {
                castlingRights[0] = false;
                break;
            }
        }
        
        // and so does a capture on a corner square, which takes that rook
        if ( move.to == 0 )
            castlingRights[3] = false;
        if ( move.to == 7 )
            castlingRights[1] = false;
        if ( move.to == 56 )
            castlingRights[2] = false;
        if ( move.to == 63 )
            castlingRights[0] = false;
        
        // finally, increment the fullmove counter, if it's black's move
        if ( sideToMove == 1 )
            fullmoveNumber++;
        
        // increment the halfmove counter, if necessary
        // is this a non-pawn move?
        if ( move.piece - ( move.piece % 2 ) != 0 && move.type != 1 ) {
            halfmoveClock++;
        }
        // reset on a pawn move or capture
        else {
            halfmoveClock = 0;
        }
        
        // toggle the move
        toggleSideToMove();
        
        // store this move in the move history
        moveHistory.addElement( move );
    }
    
    /**
     * Sets the referenced board to the standard starting chess position.
     */
    public void resetToStartPosition()
    {
        loadFen( "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1" );
    }
    
    /**
     * Calculates the hash value for the position represented by this board.
     */
    public int zobristHash()
    {
        return computeHash( zobristKeys );
    }
    
    /**
     * Calculates a lock-value for the position represented by this board.
     */
    public int zobristLockHash()
    {
        return computeHash( zobristLockKeys );
    }
    
    /**
     * Filters moves for verification of legality.
     */
    public PathNode[] filterLegalMoves( PathNode[] children )
    {
        // Each candidate is played on a copy, so this board is left unchanged; a move is kept when
        // generateMoves returns true for the resulting board.
        Vector list = new Vector();
        MoveGenerator mgen = new MoveGenerator();
        
        for ( int i = 0; i < children.length; i++ ) {
            Board board = new Board( this );
            board.applyMove( children[i] );
            if ( mgen.generateMoves( board ) ) {
                list.addElement( children[i] );
            }
        }
        
        PathNode[] values = new PathNode[list.size()];
        list.copyInto( values );
        
        return values;
    }
    
    
    /** --- HELPER METHODS --- */
    
    /**
     * Empties the board of all pieces.
     */
    public void clearBoards()
    {
        for ( int i = 0; i < 14; i++ ) {
            pieceBoards[i] = 0;
        }
    }
    
    /**
     * Finds the index of the piece-type (if any) occupying the given square.
     * Implemented as a helper method to cut back on code duplication.
     */
    public int findPieceIndex( int color, int square )
    {
        // white pieces have even indices, black pieces odd ones; check the king first
        int i = 10 + color;
        if ( ( pieceBoards[i] & squareBits[square] ) != 0 )
            return i;
        
        // repeat, repeat
        i = 0 + color;
        if ( ( pieceBoards[i] & squareBits[square] ) != 0 )
            return i;
        
        i = 6 + color;
        if ( ( pieceBoards[i] & squareBits[square] ) != 0 )
            return i;
        
        i = 4 + color;
        if ( ( pieceBoards[i] & squareBits[square] ) != 0 )
            return i;
        
        i = 2 + color;
        if ( ( pieceBoards[i] & squareBits[square] ) != 0 )
            return i;
        
        i = 8 + color;
        if ( ( pieceBoards[i] & squareBits[square] ) != 0 )
            return i;
        
        // no piece of this color on the square
        return 12;
    }
    
    /**
     * Places a piece at the specified location.
     */
    public void addPiece( int square, int piece )
    {
        pieceBoards[piece] |= squareBits[square];
        // piece % 2 picks the occupancy board: 12 for white, 13 for black.
        pieceBoards[12 + piece % 2] |= squareBits[square];
        materialScores[piece % 2] += Board.pieceMaterial[piece];
        
        // if it's a pawn, update the counter
        if ( piece == 0 )
            pawnCounts[0]++;
        else if ( piece == 1 )
            pawnCounts[1]++;
    }
    
    /**
     * Removes a piece from the specified location.
     */
    public void removePiece( int square, int piece )
    {
        // XOR toggles, so the piece must be present on the square; otherwise the bit is set and
        // material is still subtracted.
        pieceBoards[piece] ^= squareBits[square];
        pieceBoards[12 + piece % 2] ^= squareBits[square];
        materialScores[piece % 2] -= Board.pieceMaterial[piece];
        
        // if it's a pawn, update the counter
        if ( piece == 0 )
            pawnCounts[0]--;
        else if ( piece == 1 )
            pawnCounts[1]--;
    }
    
    /**
     * Fetches a square index from its algebraic reference.
     */
    public static int squareFromAlgebraic( String sq )
    {
        char file = sq.charAt( 0 );
        // Rank 8 maps to offset 0 and rank 1 to 56, e.g. "e3" gives 5 * 8 + 4 = 44; the rank digit
        // is not range checked.
        int rank = Character.digit( sq.charAt( 1 ), 10 );
        int square = 0;
        
        // calculate the square index...
        square += ( 8 - rank ) * 8; // calculate the offset...
        switch ( file ) {
            case 'a':
                square += 0;
                break;
            case 'b':
                square += 1;
                break;
            case 'c':
                square += 2;
                break;
            case 'd':
                square += 3;
                break;
            case 'e':
                square += 4;
                break;
            case 'f':
                square += 5;
                break;
            case 'g':
                square += 6;
                break;
            case 'h':
                square += 7;
                break;
            default:
                throw new IllegalStateException(
                    "unrecognized algebraic square: " + sq );
        }
        return square;
    }
    
    /**
     * Fetches the algebraic reference for the specified square.
     */
    public static String squareToAlgebraic( int square )
    {
        StringBuffer sb = new StringBuffer( 2 );
        // Reverses squareFromAlgebraic: 44 gives file e and rank 8 - 5 = 3.
        int rank = 8 - ( square / 8 );
        switch ( square % 8 ) {
            case 0: {
                sb.append( "a" );
                break;
            }
            
            case 1: {
                sb.append( "b" );
                break;
            }
            
            case 2: {
                sb.append( "c" );
                break;
            }
            
            case 3: {
                sb.append( "d" );
                break;
            }
            
            case 4: {
                sb.append( "e" );
                break;
            }
            
            case 5: {
                sb.append( "f" );
                break;
            }
            
            case 6: {
                sb.append( "g" );
                break;
            }
            
            case 7: {
                sb.append( "h" );
                break;
            }
        }
        sb.append( rank );
        return sb.toString();
    }
    
    /**
     * Handles the actual computation of hashes, in a generic manner.
     */
    private int computeHash( int[][] keys )
    {
        int hash = 0;
        for ( int i = 0; i < 12; i++ ) {
            long board = pieceBoards[i];
            int start = 0;
            int end = 64;
            // pawns can only stand on the inner six ranks
            if ( ( i / 2 ) == 0 ) {
                start = 8;
                end = 56;
            }
            
            for ( int j = start; j < end; j++ ) {
                if ( ( board & squareBits[j] ) != 0 ) {
                    // XOR in any unique key corresponding to this...
                    hash ^= keys[i][j];
                     
                     // TODO: support en-passant...
                }
            }
        }
        return hash;
    }
}
