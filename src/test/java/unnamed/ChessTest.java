/*
 * Drives the chess handler "Morphy" two ways: through a generated app module whose soft keys run
 * script steps, and directly through Board, MoveGenerator and MoveSearcher. In the module tests,
 * replies come back as "/out/" requests to the Host's HTTP server. play builds the module from
 * step and reply code, starts it, presses one key per row and matches the reports in arrival
 * order. Each test gets a fresh Host from the constructor, and stop ends the app and then the
 * server after every test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The chess handler "Morphy" through script calls, and the engine's rules underneath. */
public class ChessTest {
    /**
     * JUnit creates a new instance for each test method, so each test has its own Host, server and
     * request log.
     */
    final Host h;

    public ChessTest() throws Exception {
        h = new Host();
    }

    @After
    public void stop() {
        // The app is ended before the server is stopped; stop(0) does not wait for exchanges still
        // in progress.
        h.stop();
        h.server.stop(0);
    }

    /** Code for one step: commands separated by ';'. */
    static void step(ModuleWriter m, String step) {
        // A step may chain several commands, as in "reset; move 53 45; move 12 28". Each one is
        // trimmed and split into its word and the rest, so "move 12 28" gives "move" and "12 28".
        for (String c : step.split(";")) {
            String[] a = c.trim().split(" ", 2);
            switch (a[0]) {
            case "reset":
                m.handler("Morphy", 0, 0);
                break;
            case "move":
                String[] sq = a[1].split(" ");
                // The target is pushed before the source, so "move 52 36" pushes 36, then 52, then
                // 0 before handler command 1.
                m.pushInt(Integer.parseInt(sq[1])).pushInt(Integer.parseInt(sq[0])).pushInt(0).handler("Morphy", 1, 0);
                break;
            case "engine":
                m.pushInt(0).pushInt(0).handler("Morphy", 7, 0).handler("Morphy", 2, 0);
                break;
            case "promote":
                m.pushInt(Integer.parseInt(a[1])).handler("Morphy", 3, 0);
                break;
            case "fen":
                // The FEN is joined after the prefix "f" and reported, which is why the expected
                // FEN rows start with "f".
                m.handler("Morphy", 4, 0).builtin(5, 1, STR).pushStr("f").builtin(0, 2, STR).report();
                break;
            case "load":
                m.pushStr(a[1]).handler("Morphy", 5, 0).op(0x0a);
                break;
            case "targets":
                // The "reset; targets 62" row expects "t4547": the knight on g1 (62) reaches 45
                // and 47, joined after "t" with no separator.
                m.pushInt(Integer.parseInt(a[1])).handler("Morphy", 6, 0).pushStr("t").builtin(0, 2, STR).report();
                break;
            default:
                // An unknown command word fails while the module is being built, before any app
                // starts.
                throw new IllegalArgumentException(c);
            }
        }
        m.end();
    }

    /** Code that reports prefix + the parameters from first on, joined by '-'. */
    static int reply(ModuleWriter m, String prefix, int first, int[] types) {
        // The start offset of this code, which attribute later takes as the handler address.
        int at = m.at();
        // Parameters are pushed from last to first, with "-" between them, and the prefix is
        // pushed last; a last parameter of -1 yields the double dash in "m52-36-false-0--1".
        for (int i = types.length; --i >= 0;) {
            m.load(first + i, types[i]);
            if (types[i] == STR)
                m.builtin(5, 1, STR);
            else
                m.op(0x18 | types[i]);
            if (i > 0)
                m.pushStr("-");
        }
        // The argument count covers n parameters, n - 1 dashes and the prefix; for the five "m"
        // parameters that is 5 + 4 + 1 = 10.
        m.pushStr(prefix).builtin(0, types.length * 2, STR).report().end();
        return at;
    }

    /** Reports the server saw, without the "/out/" prefix. */
    List<String> reports() {
        List<String> out = new ArrayList<String>();
        // Iterating a synchronized list needs its lock held, since the server thread appends to it
        // while the test reads.
        synchronized (h.requests) {
            for (String r : h.requests)
                if (r.startsWith("/out/"))
                    out.add(r.substring(5));
        }
        return out;
    }

    /**
     * Plays the steps, one key each; each row is a step and the reports (regular expressions) it
     * must bring, in order.
     */
    void play(String[]... rows) throws Exception {
        ModuleWriter m = new ModuleWriter();
        // The root code sets this list variable to 0, which shows the one session whose view holds
        // the keys.
        int list = m.var(INT, true);
        Node[] keys = new Node[rows.length + 1];
        // The extra last node is a red box at 0,0; play waits for its pixel before pressing any
        // key, so the view is known to be on screen.
        keys[rows.length] = m.box(0, 0, 10, 10, 0xffff0000);
        for (int i = 0; i < rows.length; i++) {
            int at = m.at();
            step(m, rows[i][0]);
            // Row i gets the key letter 'a' + i, and the same letter is pressed for that row
            // below.
            keys[i] = m.label("k", String.valueOf((char) ('a' + i)), at);
        }
        int start = m.at();
        m.show(list, 0).end();
        m.root(start);
        ModuleWriter.Session s = m.session(list, 0).view(keys);
        // Event ids 0 to 3 pair with prefixes e, m, p and r and with these parameter types;
        // "m28-43-true-0--1", for example, matches INT, INT, BOOL, INT, INT.
        int[][] params = { { INT, INT, STR }, { INT, INT, BOOL, INT, INT }, { INT }, { INT, INT } };
        String[] prefixes = { "e", "m", "p", "r" };
        for (int i = 0; i < 4; i++) {
            // nextVar is read before attribute declares the parameters, so reply loads the same
            // variable indices that attribute then hands out for event i. Swapping the two calls
            // would shift every index.
            int at = reply(m, prefixes[i], m.nextVar(), params[i]);
            s.attribute("Morphy", i, 0, params[i], at);
        }
        h.files.put("/chess.ujbc", m.build());
        h.start("/chess.ujbc");
        // The screen helper drops alpha, so the box fill 0xffff0000 is matched as 0xff0000.
        h.waitPixel(5, 5, 0xff0000);
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < rows.length; i++) {
            for (int k = 1; k < rows[i].length; k++)
                expected.add(rows[i][k]);
            h.key('a' + i);
            try {
                // Each wait lasts until the total report count reaches everything expected so far.
                // A step that reports too few times therefore times out with its own name and the
                // reports seen.
                Host.waitFor(() -> reports().size() >= expected.size());
            } catch (AssertionError e) {
                throw new AssertionError("step " + rows[i][0] + ": " + reports());
            }
        }
        List<String> got = reports();
        // Expected entries are regular expressions, matched in arrival order; the size check after
        // the loop catches extra reports that came after the last wait.
        for (int i = 0; i < expected.size(); i++)
            assertTrue(expected.get(i) + " in " + got, got.get(i).matches(expected.get(i)));
        assertEquals(expected.size(), got.size());
    }

    /**
     * The trailing "; " lets a move be appended, so one key press both loads the position and
     * plays the move.
     */
    static final String CASTLES = "load r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1; ";

    @Test
    public void gameThroughScriptCalls() throws Exception {
        play(new String[] { "reset; targets 62", "t4547" },
            new String[] { "move 52 36", "m52-36-false-0--1" },
            new String[] { "move 12 36", "e12-36-illegal move for piece" },
            new String[] { "engine; fen", "f\\S+ w KQkq \\S+ \\d 2", "m\\d+-\\d+-false-0--1" },
            // castling on both sides for both colours; the FEN right after shows no held bits
            new String[] { CASTLES + "move 60 62", "m60-62-false-0--1" },
            new String[] { "move 4 2; fen", "f2kr3r/8/8/8/8/8/8/R4RK1 w - - 2 2", "m4-2-false-0--1" },
            new String[] { CASTLES + "move 60 58", "m60-58-false-0--1" },
            new String[] { "move 4 6; fen", "fr4rk1/8/8/8/8/8/8/2KR3R w - - 2 2", "m4-6-false-0--1" },
            // en passant, and a knight moving onto the en passant square
            new String[] { "load 4k3/8/8/8/3p4/8/4P2P/4K3 w - - 0 1; move 52 36", "m52-36-false-0--1" },
            new String[] { "move 35 44; fen", "f4k3/8/8/8/8/4p3/7P/4K3 w - - 0 2", "m35-44-false-0-36" },
            new String[] { "load 4k3/8/8/4n3/8/8/3P3P/4K3 w - - 0 1; move 51 35", "m51-35-false-0--1" },
            new String[] { "move 28 43", "m28-43-true-0--1" },
            // promotion only after the move is checked
            new String[] { "load 4k3/P7/8/8/8/8/4P3/4K3 w - - 0 1; move 52 4", "e52-4-illegal move for piece" },
            new String[] { "move 8 0", "p0" },
            new String[] { "promote 4; fen", "fQ3k3/8/8/8/8/8/4P3/4K3 b - - 0 1", "m8-0-true-4--1" },
            // fool's mate (black wins by mate), a stalemate and a bare-kings draw
            new String[] { "reset; move 53 45; move 12 28; move 54 38; move 3 39", "m53-45-false-0--1",
                "m12-28-false-0--1", "m54-38-false-0--1", "m3-39-false-0--1", "r1-0" },
            new String[] { "load 7k/4Q3/6K1/8/8/8/8/8 w - - 0 1; move 12 13", "m12-13-false-0--1", "r2-1" },
            new String[] { "load 4k3/8/8/8/8/8/3q4/4K3 w - - 0 1; move 60 51", "m60-51-false-0--1", "r2-3" });
    }

    // ---- the engine's rules

    static long perft(Board b, int depth) {
        MoveGenerator g = new MoveGenerator();
        // A position for which generateMoves returns false counts as zero leaf nodes.
        if (!g.generateMoves(b))
            return 0;
        PathNode[] moves = b.filterLegalMoves(g.allMoves);
        // At depth 1 the legal moves are only counted, which saves a copy and an applyMove for
        // each leaf.
        if (depth == 1)
            return moves.length;
        long n = 0;
        for (PathNode move : moves) {
            // Each move is applied to a copy, so b stays unchanged for the next move of the loop.
            Board c = new Board(b);
            c.applyMove(move);
            n += perft(c, depth - 1);
        }
        return n;
    }

    static Board board(String fen) {
        Board b = new Board();
        b.loadFen(fen);
        return b;
    }

    @Test
    public void moveGenerationMatchesKnownPerftCounts() {
        Board start = new Board();
        start.resetToStartPosition();
        // These are the published perft counts: 197281 at depth 4 from the start position, and 48,
        // 2039 and 97862 at depths 1 to 3 for the "Kiwipete" position.
        assertEquals(197281, perft(start, 4));
        Board kiwipete = board("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1");
        assertEquals(48, perft(kiwipete, 1));
        assertEquals(2039, perft(kiwipete, 2));
        assertEquals(97862, perft(kiwipete, 3));
    }

    static String targets(Board b, int from) {
        MoveGenerator g = new MoveGenerator();
        g.generateMoves(b);
        StringBuilder out = new StringBuilder();
        // Targets keep generation order, and the assertions compare whole strings, so a change in
        // move order breaks them even when the set of targets is the same.
        for (PathNode move : b.filterLegalMoves(g.allMoves))
            if (move.from == from)
                out.append(move.to).append(' ');
        return out.toString();
    }

    @Test
    public void castlingFollowsEachRightAndCornerCapturesDropIt() {
        // Squares count from a8 as 0 to h1 as 63, so 4 is e8. With only "q" the king reaches 2 but
        // not 6, and with only "k" the reverse. With the rook on f8 covering f1 (61), the white
        // king keeps 58 but not 62.
        assertEquals("3 5 11 12 13 2 ", targets(board("r3k2r/8/8/8/8/8/8/R3K2R b q - 0 1"), 4));
        assertEquals("3 5 11 12 13 6 ", targets(board("r3k2r/8/8/8/8/8/8/R3K2R b k - 0 1"), 4));
        // no castling through an attacked square
        assertEquals("51 52 59 58 ", targets(board("5r2/8/2k5/8/8/8/8/R3K2R w KQ - 0 1"), 60));
        // Rook a1 takes rook a8 (56 to 0), which drops both the mover's right and the captured
        // corner's right, so "KQkq" becomes "Kk".
        Board b = board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        PathNode capture = new PathNode();
        capture.from = 56;
        capture.to = 0;
        capture.piece = 6;
        capture.captured = 7;
        capture.type = 1;
        b.applyMove(capture);
        assertEquals("R3k2r/8/8/8/8/8/8/4K2R b Kk - 0 1", b.toFen());
    }

    @Test
    public void loadingAPositionStartsFromNothing() {
        Board b = board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        // castle(b) plays e1 to g1, so castled[0] is set and the reset has a flag to clear.
        b.applyMove(castle(b));
        assertTrue(b.castled[0]);
        b.resetToStartPosition();
        assertEquals(3900 + 2000, b.materialScores[0]);
        assertEquals(8, b.pawnCounts[0]);
        assertFalse(b.castled[0]);
        // After the reset, the white king board (index 10) holds only e1, with no extra bits left
        // over from the castle.
        assertEquals(Board.squareBits[60], b.pieceBoards[10]);
        b.loadFen("4k3/8/8/8/8/8/8/4K3 w - - 0 1");
        // loadFen replaces the whole position, so only the two kings remain.
        assertTrue(b.hasOnlyKings());
    }

    static PathNode castle(Board b) {
        MoveGenerator g = new MoveGenerator();
        g.generateMoves(b);
        return g.findMove(60, 62);
    }

    @Test
    public void quiescenceKeepsTheStaticScoreWhenCapturesLose() {
        // the queen can take a pawn that a pawn defends
        Board b = board("4k3/8/4p3/3p4/8/8/P7/3QK3 w - - 0 1");
        MoveSearcher searcher = new MoveSearcher();
        // The d5 pawn is defended by e6, so taking it with the queen loses; quiescence must return
        // the detailed static score, not a capture line.
        assertEquals(new Evaluator().evaluateDetailed(b, 0), searcher.quiescenceSearch(1, b, 5, -30000, 30000));
    }

    @Test
    public void aStoppedSearchPassesKillOn() {
        Board b = board("4k3/8/8/8/8/8/8/4K2R w - - 0 1");
        MoveSearcher searcher = new MoveSearcher();
        // With stopped set before the call, both calls return the same fixed -31337 whatever the
        // first argument; it is not negated for the other side.
        searcher.stopped = true;
        assertEquals(-31337, searcher.search(1, b, 2, -30000, 30000));
        assertEquals(-31337, searcher.search(0, b, 2, -30000, 30000));
    }

    @Test
    public void tableBoundsCutOnlyOnTheirOwnSide() throws Exception {
        Board b = board("4k3/8/8/8/8/8/8/4K2R w - - 0 1");
        MoveSearcher searcher = new MoveSearcher();
        // The table is private, so reflection is used to plant entries for b.
        java.lang.reflect.Field f = MoveSearcher.class.getDeclaredField("transpositions");
        f.setAccessible(true);
        SlotCache table = (SlotCache) f.get(searcher);
        // flag 1: at least 7777, which cuts a maximising node at beta 100
        table.store(b, 7777, 1, 5, 0);
        // A lower bound of 7777 is at least beta 100, so this search returns the stored value at
        // once.
        assertEquals(7777, searcher.search(1, b, 1, -30000, 100));
        // flag 2: at most 7777, which says nothing about beta
        table.store(b, 7777, 2, 6, 0);
        // An upper bound proves nothing against beta, so here the search scores the position
        // itself.
        assertNotEquals(7777, searcher.search(1, b, 1, -30000, 100));
        table.store(b, -7777, 2, 7, 0);
        // With first argument 0, the upper bound -7777 lies below alpha -100, so it cuts and comes
        // back.
        assertEquals(-7777, searcher.search(0, b, 1, -100, 30000));
        // a node that stays below alpha is stored as at most its score
        Board low = board("4k3/8/8/8/8/8/8/R3K3 w - - 0 1");
        // The window starts at 29000, so the node fails low; its entry must hold the returned
        // score with bound 2.
        int score = searcher.search(1, low, 1, 29000, 30000);
        PathNode hit = new PathNode();
        assertTrue(table.lookup(low, hit));
        assertEquals(score, hit.score);
        assertEquals(2, hit.bound);
    }
}
