package unnamed;

/**
 * Static evaluation for MoveSearcher, from side's point of view: higher is better for side. Neither
 * method changes the board.
 */
public final class Evaluator {

	/** d5, e5, d4, e4 */
	private static final int[] CENTRE = { 27, 28, 35, 36 };

	/** The cheap score: the material difference. */
	public int evaluate(Board board, int side) {
		return board.materialScores[side] - board.materialScores[1 - side];
	}

	/** Material plus castling and centre terms, which stay within 110 of the cheap score. */
	public int evaluateDetailed(Board board, int side) {
		return evaluate(board, side) + positional(board, side) - positional(board, 1 - side);
	}

	private static int positional(Board board, int color) {
		// The most one side can get here is 30 + 4 * 20 = 110, and neither side's term is ever
		// negative, so the difference stays within 110.
		int score = board.castled[color] ? 30 : 0;
		// The king board may hold held bits right after a castle, so king squares are left out.
		long own = board.pieceBoards[12 + color] & ~board.pieceBoards[10 + color];
		for (int i = 0; i < CENTRE.length; i++) {
			long bit = Board.squareBits[CENTRE[i]];
			// A piece also set on pieceBoards[color] scores 20 on a centre square, any other own
			// piece 10.
			if ((own & bit) != 0)
				score += (board.pieceBoards[color] & bit) != 0 ? 20 : 10;
		}
		return score;
	}
}
