package unnamed;

import java.util.Random;

public final class MoveSearcher {

	/**
	 * Sentinel returned once time runs out; every caller passes it on before any fallback or
	 * store, and the root drops that depth. It must stay outside the -30000..30000 score range.
	 */
	private static final int KILL = -31337;

	public int timeLimit;

	private long startTime;
	private Evaluator evaluator;
	private int side;

	private static final PathCostSorter history = PathCostSorter
			.getInstance();
	private final SlotCache transpositions;
	/**
	 * Set to null at the start of each turn so that searchRoot regenerates the list once and
	 * reuses it for every later depth and window.
	 */
	private PathNode[] rootMoves; // Legal root moves, filled by the first
									// root search of each turn
	private Random random;
	public int searchNodes;
	public int evalNodes;
	public int generation;
	public boolean stopped;

	public MoveSearcher() {
		random = new Random();
		evaluator = new Evaluator();
		transpositions = new SlotCache();
		rootMoves = new PathNode[0];
	}

	// Iterative deepening search for the side to move on the given board.
	public PathNode findBestMove(Board board) {
		// Tags transposition entries, so entries stored during this turn can be told apart from
		// earlier ones.
		generation++;
		PathNode bestMove = null;
		side = board.sideToMove;

		// Occasionally reset the history table.
		if (random.nextInt() % 6 == 2) {
			history.reset();
		}
		int lastScore = 0;
		// The counter is incremented before use, so the depths searched are 2 through 7.
		int i = 1;
		startTime = System.currentTimeMillis();

		stopped = false;
		rootMoves = null;

		while (i < 7 && !stopped) {
			i++;

			searchNodes = 0;
			evalNodes = 0;
			PathNode result = aspirationSearch(board, lastScore, i);
			// A score of -1 is taken to mean no move was returned. A real score of exactly -1
			// also stops deepening here.
			if (result.score == -1) {
				// No usable move came back, so stop deepening.
				break;
			} else {
				bestMove = new PathNode(result);
			}

			// The score of this depth seeds the aspiration guess for the next depth.
			lastScore = bestMove.score;
			// Called for its side effect of setting stopped, which ends the loop.
			isTimeUp(); // Confirm we're not about to be killed
		}
		if (bestMove == null) {
			// Pick a random move instead ^_^
			int index = random.nextInt();
			if (index < 0) {
				index = -index;
			}
			bestMove = rootMoves[index % rootMoves.length];
		}
		return bestMove;
	}

	/**
	 * Repeats null-window searches around a moving bound until the lower and upper limits meet.
	 * For example, with guess 50 the window is 49..50. A result of 30 sets beta to 30, and the
	 * next pass tries 29..30.
	 */
	public PathNode aspirationSearch(Board board, int guess, int depth) {
		int result = guess;
		int beta = 30000;
		int alpha = -30000;
		PathNode outMove;
		do {
			int bound = result;
			// If the bound equalled alpha, the window would cover a value already known to be
			// reached, so it is moved up by one.
			if (result == alpha) {
				bound++;
			}
			
			outMove = searchRoot(board, depth, bound - 1, bound);
			result = outMove.score;

			if (result < bound) {
				beta = result;
			} else {
				alpha = result;

			}

			if (alpha >= beta) {
				break;
			}
		} while (!isTimeUp());

		return outMove;
	}

	// Searches every legal root move within the given window.
	public PathNode searchRoot(Board board, int depth, int alpha, int beta) {
		PathNode path = new PathNode();
		// Find out what we've got at this level to work with
		MoveGenerator gen = new MoveGenerator();
		if (rootMoves == null) {
			gen.generateMoves(board);
			PathNode[] pre = gen.allMoves;

			rootMoves = board.filterLegalMoves(pre);
		}
		// The history ordering is applied to the generator, not to rootMoves, so it does not
		// reorder the cached root list.
		history.sortPath(gen, board.sideToMove);

		PathNode[] moves = rootMoves;

		int index;
		int max = -30000;
		PathNode move;
		Board dupe;
		int value;
		int localAlpha = alpha;
		for (index = 0; index < moves.length; index++) {
			if (stopped) {
				return new PathNode();
			}
			move = moves[index];
			dupe = new Board(board);

			dupe.applyMove(move);

			value = search(0, dupe, depth - 1, localAlpha, beta);
			if (value == KILL) {
				return new PathNode();
			}

			if (value > localAlpha) {
				localAlpha = value;
			}

			if (value > max) {
				max = value;
				path = new PathNode(move);
				// The score is carried back to aspirationSearch and findBestMove.
				path.score = max;
				if (max >= beta) {
					// The flag values follow the checks in search. Flag 1 marks a cutoff of at
					// least beta, flag 2 a cutoff of at most alpha, and flag 0 a completed search.
					transpositions.store(board, max, 1, depth, generation);
					history.recordVisit(board.sideToMove, move);
					return path;
				}
			}

		}

		int maxLength = 10;
		// Scores within 5 of the -30000 floor mean that every root move scored as lost.
		if (max <= -29995) {
			// Every move loses: check whether the opponent could still move.
			dupe = new Board(board);
			MoveGenerator failsafeGen = new MoveGenerator();

			// The side is flipped to test whether the opponent has any move from this position.
			dupe.toggleSideToMove();

			if (failsafeGen.generateMoves(dupe)) {
				history.sortPath(gen, dupe.sideToMove);
				path.type = 17;
				path.piece = maxLength;
				for (index = 0; index < moves.length; index++) {
					move = moves[index];
					dupe = new Board(board);

					dupe.applyMove(move);

					if (failsafeGen.generateMoves(dupe)) {
						path.type = 16;
					}
				}
			} else {
				path.piece = maxLength;
				path.type = 0x200;
			}
		}

		transpositions.store(board, max, 0, depth, generation);
		return path;
	}

	public int search(int maximizing, Board board, int depth, int alpha,
			int beta) {
		searchNodes++;
		// The clock is read only every 256 nodes to keep system calls out of the hot path.
		if (searchNodes % 256 == 0 && isTimeUp()) {
			return KILL;
		}
		
		int score;
		int value;
		PathNode tableHit = new PathNode();
		
		if (transpositions.lookup(board, tableHit)) {
			// An entry is used only if it was stored at this remaining depth or deeper; bound
			// holds its flag.
			if (tableHit.depth >= depth) {
				if (maximizing == 1) {
					if (tableHit.bound == 0 || tableHit.bound == 1) {
						if (tableHit.score >= beta) {
							return tableHit.score;
						}
					}
				} else {
					if (tableHit.bound == 0 || tableHit.bound == 2) {
						if (tableHit.score <= alpha) {
							return tableHit.score;
						}
					}
				}
			}
		}
		
		if (depth == 0) {
			// Leaves continue into a capture search limited to 5 plies.
			return quiescenceSearch(maximizing, board, 5, alpha, beta);
		}
		Board dupe;
		MoveGenerator gen = new MoveGenerator();
		gen.generateMoves(board);
		PathNode[] moves = board.filterLegalMoves(gen.allMoves);

		history.sortPath(gen, board.sideToMove);
		int index;
		int localAlpha;
		int localBeta;
		PathNode move;
		PathNode winMove = null;
		// Maximize :
		if (maximizing == 1) {
			score = -30000;
			localAlpha = alpha;
			for (index = 0; index < moves.length && !stopped; index++) {
				move = moves[index];
				dupe = new Board(board);

				dupe.applyMove(move);

				value = search(0, dupe, depth - 1, localAlpha, beta);

				if (value == KILL) {
					break;
				}

				localAlpha = Math.max(localAlpha, value);

				if (value > score) {
					score = value;
					winMove = move;
				} else {
					continue;
				}
				if (score >= beta) {
					transpositions.store(board, score, 1, depth, generation);
					history.recordVisit(board.sideToMove, winMove);
					return score;
				}

			}
			if (stopped) {
				return KILL;
			}

			// No move scored above the floor: tell a draw from a loss.
			if (score <= -30000) {
				dupe = new Board(board);

				if (dupe.sideToMove == side) {
					dupe.toggleSideToMove();
				}

				if (gen.generateMoves(dupe)) {
					return 0;
				} else {
					// Adding the remaining depth separates losses by distance. At depth 3 this
					// gives -29997, which is above the -29999 given at depth 1.
					return score + depth;
				}
			}

		} else {
			score = 30000;
			localBeta = beta;

			for (index = 0; index < moves.length && !stopped; index++) {
				move = moves[index];
				dupe = new Board(board);

				dupe.applyMove(move);

				value = search(1, dupe, depth - 1, alpha, localBeta);

				if (value == KILL) {
					break;
				}

				localBeta = Math.min(localBeta, value);

				if (value < score) {
					score = value;
					winMove = move;
				} else {
					continue;
				}
				if (score <= alpha) {
					transpositions.store(board, score, 2, depth, generation);
					history.recordVisit(board.sideToMove, winMove);
					return score;

				}

			}
			if (stopped) {
				return KILL;
			}
			// No move scored below the ceiling: tell a draw from a loss.
			if (score >= 30000) {
				dupe = new Board(board);

				if (dupe.sideToMove != side) {
					// White -> black (or vice versa)
					dupe.toggleSideToMove();
				}

				if (gen.generateMoves(dupe)) {
					return 0;
				} else {
					return score + depth;
				}
			}

		}
		
		transpositions.store(board, score, boundFlag(maximizing, score, alpha, beta), depth, generation);
		return score;
	}

	public int quiescenceSearch(int maximizing, Board board, int depth,
			int alpha, int beta) {
		evalNodes++;

		if (evalNodes % 256 == 0 && isTimeUp()) {
			return KILL;
		}
		
		int score;
		int value;
		PathNode tableHit = new PathNode();
		if (transpositions.lookup(board, tableHit)) {
			if (maximizing == 1) {
				if (tableHit.bound == 0 || tableHit.bound == 1) {
					if (tableHit.score >= beta) {
						return tableHit.score;
					}
				}
			} else {
				if (tableHit.bound == 0 || tableHit.bound == 2) {
					if (tableHit.score <= alpha) {
						return tableHit.score;
					}
				}
			}
		}
		
		// The cheap evaluation is tried first. If it lies more than 200 outside the window, it is
		// returned without the detailed evaluation.
		int appx = evaluator.evaluate(board, side);

		int delta = 200;
		if (appx > beta + delta || appx < alpha - delta) {
			return appx;
		}

		score = evaluator.evaluateDetailed(board, side);

		// Depth 0 means the 5-ply capture limit has been reached.
		if (depth == 0) {
			return score;
		}

		Board dupe;
		MoveGenerator gen = new MoveGenerator();

		// When there are no captures, the position counts as quiet and its static score stands.
		if (!gen.generateCaptures(board)) {
			return score;
		}

		PathNode[] moves = board.filterLegalMoves(gen.captureMoves);
		int index;
		int localAlpha;
		int localBeta;
		PathNode move;
		PathNode winMove = null;
		// Maximize, starting from the static score ...
		if (maximizing == 1) {
			localAlpha = alpha;
			for (index = 0; index < moves.length && !stopped; index++) {
				move = moves[index];
				dupe = new Board(board);

				dupe.applyMove(move);

				value = quiescenceSearch(0, dupe, depth - 1, localAlpha, beta);

				if (value == KILL) {
					break;
				}

				localAlpha = Math.max(localAlpha, value);

				if (value > score) {
					score = value;
					winMove = move;
				} else {
					continue;
				}
				if (score >= beta) {
					// Quiescence entries are stored with depth 0, so search reuses them only at
					// depth 0.
					transpositions.store(board, score, 1, 0, generation);
					history.recordVisit(board.sideToMove, winMove);
					return score;
				}

			}
			if (stopped) {
				return KILL;
			}

			// No capture scored above the floor: tell a draw from a loss.
			if (score <= -30000) {
				dupe = new Board(board);

				if (dupe.sideToMove == side) {
					dupe.toggleSideToMove();
				}

				if (gen.generateMoves(dupe)) {
					return 0;
				} else {
					return score;
				}
			}

		} else {
			// Minimize, starting from the static score ...
			localBeta = beta;

			for (index = 0; index < moves.length && !stopped; index++) {
				move = moves[index];
				dupe = new Board(board);

				dupe.applyMove(move);

				value = quiescenceSearch(1, dupe, depth - 1, alpha, localBeta);

				if (value == KILL) {
					break;
				}

				localBeta = Math.min(localBeta, value);

				if (value < score) {
					score = value;
					winMove = move;
				} else {
					continue;
				}
				if (score <= alpha) {
					transpositions.store(board, score, 2, 0, generation);
					history.recordVisit(board.sideToMove, winMove);
					return score;
				}

			}
			if (stopped) {
				return KILL;
			}

			// No capture scored below the ceiling: tell a draw from a loss.
			if (score >= 30000) {
				dupe = new Board(board);

				if (dupe.sideToMove != side) {
					// White -> black (or vice versa)
					dupe.toggleSideToMove();
				}

				if (gen.generateMoves(dupe)) {
					return 0;
				} else {
					return score;
				}
			}
		}
		
		transpositions.store(board, score, boundFlag(maximizing, score, alpha, beta), 0, generation);

		return score;
	}

	/**
	 * A node that failed low (maximizing) or high (minimizing) knows only a bound: flag 2 is at most
	 * the score, flag 1 at least, and 0 exact.
	 */
	private static int boundFlag(int maximizing, int score, int alpha, int beta) {
		return maximizing == 1 ? (score <= alpha ? 2 : 0) : (score >= beta ? 1 : 0);
	}

	private boolean isTimeUp() {
		// Once set, stopped stays true until findBestMove clears it, so every later check also
		// reports the time as up.
		if (System.currentTimeMillis() - startTime > timeLimit) {
			stopped = true;
		}
		return stopped;
	}

}
