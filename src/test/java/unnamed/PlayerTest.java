/*
 * Runs PlayerApp end to end inside MicroEmulator. Each test builds a module with ModuleWriter,
 * puts it and any images into the Host's served files, and starts the player on a path. It then
 * checks painted pixels, soft keys, the text box, or the request paths the Host recorded. Scripts
 * report a value by requesting a path under /out/, which waitRequest turns into an assertion. Most
 * layouts share one pattern: list variable 0 holds a white base screen and list variable 1 holds a
 * box at (10,10), so pixel (30,30) shows which handler ran last.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import dalvavan.player.midp.PlayerApp;

/** One test per job of the player, each through PlayerApp hosted in MicroEmulator. */
public class PlayerTest {
    /**
     * Plain 0xRRGGBB values, as Host.pixel and Host.screen return them; widget colours elsewhere
     * add an 0xff top byte, as in 0xff000000 | rgb.
     */
    static final int WHITE = 0xffffff, RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff,
        YELLOW = 0xffff00, MAGENTA = 0xff00ff, CYAN = 0x00ffff;

    /**
     * Tests may replace its rms before start or clear its app after the MIDlet ends.
     */
    final Host h;

    public PlayerTest() throws Exception {
        h = new Host();
    }

    /**
     * Runs after every test, including the navigation test, which sets h.app to null once the
     * MIDlet has exited.
     */
    @After
    public void stop() {
        h.stop();
        h.server.stop(0);
    }

    /**
     * Draws one stripe per colour, each w wide and h tall, left to right in argument order, so
     * png(10, 10, MAGENTA) is a single 10 by 10 square; the parameter h shadows the field h here.
     */
    static byte[] png(int w, int h, int... colours) throws Exception {
        // TYPE_INT_RGB carries no alpha, so the colours are written as plain RGB.
        BufferedImage image = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_RGB);
        for (int c = 0; c < colours.length; c++)
            for (int x = 0; x < w; x++)
                for (int y = 0; y < h; y++)
                    image.setRGB(c * w + x, y, colours[c]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A module with two int list variables: 0 for the base screen, 1 for the coloured pages. */
    static ModuleWriter pages() {
        // The returned indices are dropped because callers pass 0 and 1 directly, relying on the
        // first two var calls yielding those.
        ModuleWriter m = new ModuleWriter();
        m.var(INT, true);
        m.var(INT, true);
        return m;
    }

    /** Root code that shows session 0 of both list variables, then the sessions. */
    static void screen(ModuleWriter m, Node[] base, int[] colours) {
        // m.at() is the offset where the next emitted code begins, so start points at the two show
        // calls.
        int start = m.at();
        m.show(0, 0).show(1, 0).end();
        m.root(start);
        // The full-screen white box goes first, ahead of the caller's widgets, in session 0 of
        // variable 0.
        Node[] all = new Node[base.length + 1];
        all[0] = m.box(0, 0, 176, 176, 0xffffffff);
        System.arraycopy(base, 0, all, 1, base.length);
        m.session(0, 0).view(all);
        // Page i of list variable 1 is a 40 by 40 box at (10,10) in colours[i], so the colour at
        // (30,30) names the page shown.
        for (int i = 0; i < colours.length; i++)
            m.session(1, i).view(m.box(10, 10, 40, 40, 0xff000000 | colours[i]));
    }

    /** Code at the returned offset shows page v of list variable 1. */
    static int showing(ModuleWriter m, int v) {
        // The offset is taken before emitting, so the returned value is where show(1, v) starts
        // and can be passed as a handler.
        int at = m.at();
        m.show(1, v).end();
        return at;
    }

    /**
     * Reports whether any pixel in the half-open area x0..x1, y0..y1 is not white; used for text,
     * whose glyph pixels are not known exactly.
     */
    boolean dark(int x0, int y0, int x1, int y1) {
        int[] s = h.screen();
        // The screen array is row after row, so the canvas width is the row stride.
        int w = h.app.canvas.getWidth();
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (s[y * w + x] != WHITE)
                    return true;
        return false;
    }

    void waitRequest(String path) throws Exception {
        try {
            // On timeout the AssertionError is replaced with one that lists every request seen,
            // which shows what the script reported instead.
            Host.waitFor(() -> h.requests.contains(path));
        } catch (AssertionError e) {
            throw new AssertionError("no request " + path + " in " + h.requests);
        }
    }

    @Test
    public void startPaintsTheFirstScreen() throws Exception {
        ModuleWriter m = new ModuleWriter();
        int list = m.var(INT, true);
        // The object named tpl is a yellow 20 by 20 box at (10,120); the reference widget below
        // draws it by name.
        m.object("tpl", m.box(10, 120, 20, 20, 0xffffff00));
        m.object(null, m.box(0, 0, 5, 5, 0xff000000));
        int at = m.at();
        // Argument code for the line widget; the blue pixel asserted at (35,60) lies between the
        // pushed points (10,60) and (60,60).
        m.pushInt(10).pushInt(60).pushInt(60).pushInt(60).pushInt(2).pushInt(0xff0000ff).end();
        Node line = widget(4, 3, at);
        at = m.at();
        // Polygon points (100,60), (140,60) and (120,90) with a count of 3; the cyan check at
        // (120,60) lies on the top edge.
        m.pushInt(100).pushInt(60).pushInt(140).pushInt(60).pushInt(120).pushInt(90).pushInt(3)
            .pushInt(0xff00ffff).end();
        Node polygon = widget(6, 3, at);
        at = m.at();
        // Image widget for img.png at (10,100), 10 by 10; the magenta pixel awaited at (15,105)
        // lies inside it.
        m.pushStr("img.png").pushInt(10).pushInt(100).pushInt(10).pushInt(10).end();
        Node image = widget(1, 0x79, at);
        at = m.at();
        // Only the name is pushed; the yellow asserted at (20,130) falls inside tpl's box.
        m.pushStr("tpl").end();
        Node ref = widget(7, 1, at);
        at = m.at();
        // The text is too wide for the 40-pixel area at (100,120), so part of it wraps onto a
        // second line, checked below.
        m.pushStr("aaaa bbbb cccc").pushInt(100).pushInt(120).pushInt(40).pushInt(50).end();
        Node wrapped = widget(9, 0x1f, at);
        at = m.at();
        // The green asserted at (65,40) is the centre of this oval's 30 by 20 box at (50,30).
        m.pushInt(50).pushInt(30).pushInt(30).pushInt(20).pushInt(0xff00ff00).end();
        Node oval = widget(3, 0x2f, at);
        int start = m.at();
        m.show(list, 0).end();
        m.root(start);
        // The red box at (10,30), 30 by 20, holds the point (25,40) asserted below.
        m.session(list, 0).view(m.box(0, 0, 176, 176, 0xffffffff), m.text("Hi", 2, 2),
            m.box(10, 30, 30, 20, 0xffff0000), oval, line, polygon, image, ref, wrapped);
        h.files.put("/app.ujbc", m.build());
        h.files.put("/img.png", png(10, 10, MAGENTA));
        h.start("/app.ujbc");
        // The image needs its own fetch of /img.png, so the test waits for its pixel before
        // reading the other colours once.
        h.waitPixel(15, 105, MAGENTA);
        assertTrue(dark(2, 2, 20, 16));
        assertEquals(RED, h.pixel(25, 40));
        assertEquals(GREEN, h.pixel(65, 40));
        assertEquals(BLUE, h.pixel(35, 60));
        assertEquals(CYAN, h.pixel(120, 60));
        assertEquals(YELLOW, h.pixel(20, 130));
        // The player's own font height is used so the checked band matches how it spaces wrapped
        // lines: the second line spans 120 + fh to 120 + 2 * fh.
        int fh = PlayerApp.getFontHeight(Font.getDefaultFont());
        assertTrue("second wrapped line", dark(100, 120 + fh, 140, 120 + 2 * fh));
        // The first recorded query must begin with the 176 by 176 size that every full-screen box
        // here assumes.
        assertTrue(h.queries.get(0).startsWith("x-devcap=176,176,true,"));
    }

    @Test
    public void keysSoftKeysAndPointerRunTheirHandlers() throws Exception {
        ModuleWriter m = pages();
        // Key "5" runs a handler that shows page 1, green.
        Node key = m.on(m.box(100, 10, 40, 40, 0xff000000), 0, "5", showing(m, 1));
        // A soft key labelled Go on F2, read back below as softKeys()[1].
        Node soft = m.label("Go", "F2", showing(m, 2));
        // With no key, this handler is reached by the pointer press at (120,120), inside the box
        // at (100,100) sized 40.
        Node pointer = m.on(m.box(100, 100, 40, 40, 0xff000000), 0, null, showing(m, 3));
        // Pages 0 to 3 are red, green, blue and yellow, so each step's colour tells which handler
        // ran.
        screen(m, new Node[] { key, soft, pointer }, new int[] { RED, GREEN, BLUE, YELLOW });
        h.files.put("/app.ujbc", m.build());
        h.start("/app.ujbc");
        h.waitPixel(30, 30, RED);
        h.key('5');
        // Asserted right after key() with no wait, while the soft key step below does wait.
        assertEquals(GREEN, h.pixel(30, 30));
        assertEquals("Go", h.softKeys()[1].getLabel());
        h.softKey(1);
        h.waitPixel(30, 30, BLUE);
        ((GameCanvas) h.app.canvas).pointerPressed(120, 120);
        assertEquals(YELLOW, h.pixel(30, 30));
    }

    @Test
    public void textEntryStoresTheTextAndRunsTheHandler() throws Exception {
        ModuleWriter m = pages();
        // name is whatever index var returns; it is used both for load and store and as an int
        // argument to the input widget.
        int name = m.var(STR, false);
        int at = m.at();
        // The input widget gets the variable index and the title Name; the TextBox below shows
        // that title and the variable's text.
        m.pushInt(name).pushStr("Name").end();
        Node input = widget(8, 0x11, at);
        at = m.at();
        // The OK handler passes name to builtin 2 and stores the int into list variable 1; the
        // script test shows builtin 2 gives 5 for hello, so "abc" gives 3, the green page.
        m.load(name, STR).builtin(2, 1, INT).store(1, INT).end();
        Node ok = m.label("OK", "F2", at);
        Node key = m.on(m.box(100, 10, 40, 40, 0xff000000), 0, "1", showing(m, 9));
        int start = m.at();
        // Storing "hi" in the root is what makes the text box open with hi.
        m.pushStr("hi").store(name, STR).show(0, 0).show(1, 0).end();
        m.root(start);
        m.session(0, 0).view(m.box(0, 0, 176, 176, 0xffffffff), key);
        m.session(1, 0).view(m.box(10, 10, 40, 40, 0xffff0000));
        m.session(1, 3).view(m.box(10, 10, 40, 40, 0xff00ff00));
        // Page 9, reached by key '1', holds both the input and the OK label.
        m.session(1, 9).view(input, ok);
        h.files.put("/app.ujbc", m.build());
        h.start("/app.ujbc");
        h.waitPixel(30, 30, RED);
        h.key('1');
        TextBox tb = h.textBox();
        assertEquals("Name", tb.getTitle());
        assertEquals("hi", tb.getString());
        tb.setString("abc");
        // Delivers the OK soft key to the player with the TextBox as the source, as the MIDP
        // runtime would.
        h.app.commandAction(h.softKeys()[1], tb);
        // The pixel is read only once the canvas is current again.
        Host.waitFor(() -> h.app.display.getCurrent() == h.app.canvas);
        h.waitPixel(30, 30, GREEN);
    }

    /** A module showing a coloured box, with key handlers given as code offsets. */
    static byte[] colourModule(int rgb, boolean background, Object... keys) throws Exception {
        ModuleWriter m = new ModuleWriter();
        int list = m.var(INT, true);
        // keys alternates a key string and an Object[] call, so there are keys.length / 2 labels
        // plus the coloured box.
        Node[] ws = new Node[keys.length / 2 + 1];
        // Without background, the 20 by 20 box at (100,100) leaves the screen around it to
        // whatever lies beneath, which the navigation test checks at (5,5).
        ws[0] = background ? m.box(0, 0, 176, 176, 0xff000000 | rgb) : m.box(100, 100, 20, 20, 0xff000000 | rgb);
        for (int i = 0; i < keys.length; i += 2) {
            int at = m.at();
            // call[0] is the builtin number and the remaining entries are its arguments, pushed in
            // order, Strings as strings and anything else as an Integer.
            Object[] call = (Object[]) keys[i + 1];
            for (int a = 1; a < call.length; a++)
                if (call[a] instanceof String)
                    m.pushStr((String) call[a]);
                else
                    m.pushInt((Integer) call[a]);
            // The builtin returns nothing (NONE), and the handler ends right after it.
            m.builtin((Integer) call[0], call.length - 1, NONE).end();
            ws[i / 2 + 1] = m.label("k", (String) keys[i], at);
        }
        int start = m.at();
        m.show(list, 0).end();
        m.root(start);
        m.session(list, 0).view(ws);
        return m.build();
    }

    @Test
    public void navigationOpensGoesBackReplacesAndEnds() throws Exception {
        // Key 3 in a calls builtin 9 with 5, d.ujbc and kid, which lays d's small yellow box over
        // a.
        h.files.put("/a.ujbc", colourModule(RED, true, "1", new Object[] { 6, "b.ujbc" }, "2",
            new Object[] { 8, "c.ujbc" }, "3", new Object[] { 9, 5, "d.ujbc", "kid" }));
        h.files.put("/b.ujbc", colourModule(GREEN, true, "7", new Object[] { 7 }));
        h.files.put("/c.ujbc", colourModule(BLUE, true, "7", new Object[] { 7 }));
        h.files.put("/d.ujbc", colourModule(YELLOW, false, "9", new Object[] { 11 }));
        PlayerApp app = h.start("/a.ujbc");
        h.waitPixel(5, 5, RED);
        h.press('3', 110, 110, YELLOW);
        // Red still shows outside d's box, so a is still drawn beneath d.
        assertEquals(RED, h.pixel(5, 5));
        // Key 9 in d returns to a.
        h.press('9', 110, 110, RED);
        h.press('1', 5, 5, GREEN);
        // Key 7 in b, builtin 7, goes back to a.
        h.press('7', 5, 5, RED);
        // c comes in through builtin 8, with nothing below it to return to.
        h.press('2', 5, 5, BLUE);
        // The same builtin 7 that left b now ends the MIDlet, so the test waits for its context to
        // clear.
        h.key('7');
        Host.waitFor(() -> MIDletBridge.getMIDletContext(app) == null);
        // Clearing h.app leaves the @After stop with no running app.
        h.app = null;
    }

    /** Adds code that appends the string it computes, and "_", to the string variable acc. */
    static void piece(ModuleWriter m, int acc, Runnable compute) {
        // The expected reports show acc, then the value, then "_"; so builtin 0 joins its two
        // string arguments with the one pushed last first.
        m.pushStr("_");
        compute.run();
        m.builtin(0, 2, STR).load(acc, STR).builtin(0, 2, STR).store(acc, STR);
    }

    @Test
    public void scriptLanguageComputes() throws Exception {
        ModuleWriter m = new ModuleWriter();
        int acc = m.var(STR, false), sum = m.var(INT, false), i = m.var(INT, false);
        // arr has 3 int elements and grid is 2 by 3.
        int arr = m.array(INT, 3), grid = m.array(INT, 2, 3);
        // f[0] is the function id passed to call; f[1] and f[1] + 1 are its two parameter
        // variables, read in the body.
        int[] f = m.function(INT, new int[] { INT, INT }, m.at());
        m.load(f[1], INT).pushInt(10).op(0x12).load(f[1] + 1, INT).op(0x10).end();
        int start = m.at();
        m.pushStr("").store(acc, STR);
        // Each op is applied to 3 and 7 and the int converted by op 0x18; the report begins
        // 10_4_21_2_1_3_7_ for these seven in order.
        int[] ops = { 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16 };
        for (int op : ops)
            piece(m, acc, () -> m.pushInt(3).pushInt(7).op(op).op(0x18));
        // These three give false_false_true, converted to strings by op 0x1a.
        for (int op : new int[] { 0x20, 0x21, 0x22 })
            piece(m, acc, () -> m.pushInt(3).pushInt(7).op(op).op(0x1a));
        piece(m, acc, () -> m.pushBool(true).pushBool(false).op(0x23).op(0x1a));
        piece(m, acc, () -> m.pushBool(true).pushBool(false).op(0x24).op(0x1a));
        piece(m, acc, () -> m.pushBool(false).op(0x25).op(0x1a));
        // The expected yes shows the false value takes the branch past "no" and its jump, landing
        // on "yes".
        piece(m, acc, () -> m.pushBool(false).op(0x62, 4).pushStr("no").op(0x61, 2).pushStr("yes"));
        // A loop that adds i into sum, starting at 5 and counting down while i stays above 0:
        // 5+4+3+2+1 gives the 15 in the report.
        piece(m, acc, () -> {
            m.pushInt(0).store(sum, INT).pushInt(5).store(i, INT);
            int loop = m.at();
            m.load(sum, INT).load(i, INT).op(0x10).store(sum, INT);
            m.pushInt(1).load(i, INT).op(0x11).store(i, INT);
            m.pushInt(0).load(i, INT).op(0x22).op(0x25);
            // The backward distance is computed from the current offset, so it stays right if code
            // before the loop changes.
            m.op(0x62, loop - m.at() - 2);
            m.load(sum, INT).op(0x18);
        });
        // Equal strings give true; hello has length 5.
        piece(m, acc, () -> m.pushStr("ab").pushStr("ab").builtin(1, 2, BOOL).op(0x1a));
        piece(m, acc, () -> m.pushStr("hello").builtin(2, 1, INT).op(0x18));
        // The report shows ell, the characters from index 1 up to 4 of hello.
        piece(m, acc, () -> m.pushInt(4).pushInt(1).pushStr("hello").builtin(13, 3, STR));
        // "42" parses to 42, while "x" gives 0 rather than stopping the script.
        piece(m, acc, () -> m.pushStr("42").builtin(14, 1, INT).op(0x18));
        piece(m, acc, () -> m.pushStr("x").builtin(14, 1, INT).op(0x18));
        // Gives 66, the character code of B at index 1 of AB.
        piece(m, acc, () -> m.pushInt(1).pushStr("AB").builtin(81, 2, INT).op(0x18));
        // The element is written and then read back with the same index pushes, giving 9 here and
        // 7 for grid.
        piece(m, acc, () -> m.pushInt(9).pushInt(2).pushInt(1).store(arr, INT).pushInt(2).pushInt(1)
            .load(arr, INT).op(0x18));
        piece(m, acc, () -> m.pushInt(7).pushInt(2).pushInt(1).pushInt(2).store(grid, INT).pushInt(2)
            .pushInt(1).pushInt(2).load(grid, INT).op(0x18));
        // The expected 42 shows the last value pushed becomes the first parameter: f[1] gets 4 and
        // f[1] + 1 gets 2, and the body computes 4 * 10 + 2.
        piece(m, acc, () -> m.pushInt(2).pushInt(4).call(f[0], 2, INT).op(0x18));
        m.load(acc, STR).report().end();
        m.root(start);
        h.files.put("/app.ujbc", m.build());
        h.start("/app.ujbc");
        // The path is /out/ followed by every piece in the order it was emitted.
        waitRequest("/out/10_4_21_2_1_3_7_false_false_true_false_true_true_yes_15_true_5_ell_42_0_66_9_7_42_");
    }

    @Test
    public void timedSelectionFiresItsHandlerLater() throws Exception {
        ModuleWriter m = pages();
        Node key = m.on(m.box(100, 10, 40, 40, 0xff000000), 0, "1", showing(m, 1));
        // The code yields 400 as the delay for the selection on page 1; the check below only
        // requires 300 ms to have passed.
        int delay = m.at();
        m.pushInt(400).end();
        int handler = showing(m, 2);
        int start = m.at();
        m.show(0, 0).show(1, 0).end();
        m.root(start);
        m.session(0, 0).view(m.box(0, 0, 176, 176, 0xffffffff), key);
        m.session(1, 0).view(m.box(10, 10, 40, 40, 0xffff0000));
        // Page 1 is yellow and, after the delay, runs the handler that shows page 2, green.
        m.session(1, 1).view(m.box(10, 10, 40, 40, 0xffffff00)).selection(delay, handler);
        m.session(1, 2).view(m.box(10, 10, 40, 40, 0xff00ff00));
        h.files.put("/app.ujbc", m.build());
        h.start("/app.ujbc");
        h.waitPixel(30, 30, RED);
        long t = System.currentTimeMillis();
        h.key('1');
        // Yellow right after the key shows that the timed handler has not run yet.
        assertEquals(YELLOW, h.pixel(30, 30));
        h.waitPixel(30, 30, GREEN);
        assertTrue(System.currentTimeMillis() - t >= 300);
    }

    @Test
    public void loadingEventsReachTheirHandlers() throws Exception {
        ModuleWriter m = pages();
        // loads is list variable 2, whose session 0 holds only the invisible progress box.
        int loads = m.var(INT, true);
        Node base = m.box(0, 0, 176, 176, 0xffffffff);
        // list variable 2 shows the load-progress handlers until the input widgets are tried
        Node progress = m.box(0, 0, 0, 0, 0);
        // The progress handlers show pages 2, 3 and 1: white, green and red.
        m.on(progress, 2, null, showing(m, 2));
        m.on(progress, 3, null, showing(m, 3));
        m.on(progress, 1, null, showing(m, 1));
        int at = m.at();
        m.pushStr("ok.png").builtin(12, 1, NONE).end();
        Node good = m.label("a", "1", at);
        at = m.at();
        m.pushStr("missing.png").builtin(12, 1, NONE).end();
        Node bad = m.label("b", "2", at);
        at = m.at();
        // Key 3 applies op 0x28 to loads before showing page 5, so the input widget's own events
        // decide the next colour.
        m.op(0x28, loads).show(1, 5).end();
        Node input1 = m.label("c", "3", at);
        Node input2 = m.label("d", "4", showing(m, 8));
        at = m.at();
        m.pushStr("p.png").builtin(12, 1, NONE).end();
        Node prefetch = m.label("e", "5", at);
        at = m.at();
        m.pushStr("p.png").builtin(23, 1, NONE).end();
        Node drop = m.label("f", "6", at);
        int start = m.at();
        m.show(0, 0).show(1, 0).show(loads, 0).end();
        m.root(start);
        m.session(0, 0).view(base, good, bad, input1, input2, prefetch, drop);
        m.session(loads, 0).view(progress);
        // Zero marks pages with no session.
        int[] colours = { MAGENTA, RED, WHITE, GREEN, 0, 0, BLUE, 0, 0, YELLOW };
        for (int i = 0; i < colours.length; i++)
            if (colours[i] != 0)
                m.session(1, i).view(m.box(10, 10, 40, 40, 0xff000000 | colours[i]));
        // Pages 5 and 8 each hold an input widget: page 5 loads ok.png and ends on blue (page 6),
        // page 8 fails on missing2.png and ends on yellow (page 9).
        for (int i = 5; i <= 8; i += 3) {
            at = m.at();
            m.pushStr(i == 5 ? "ok.png" : "missing2.png").end();
            Node input = widget(18, 1, at);
            m.on(input, 10, null, showing(m, 6));
            m.on(input, 11, null, showing(m, 9));
            m.session(1, i).view(input);
        }
        h.files.put("/app.ujbc", m.build());
        h.files.put("/ok.png", png(2, 2, RED));
        h.files.put("/p.png", png(2, 2, RED));
        h.start("/app.ujbc");
        h.waitPixel(30, 30, MAGENTA);
        // ok.png ends on green and missing.png on red, through the progress handlers.
        h.press('1', 30, 30, GREEN);
        h.press('2', 30, 30, RED);
        h.press('3', 30, 30, BLUE);
        h.press('4', 30, 30, YELLOW);
        h.key('5');
        waitRequest("/p.png");
        // Key 6 calls builtin 23 on p.png, so the second prefetch with key 5 must fetch it again,
        // giving two requests.
        h.key('6');
        h.key('5');
        Host.waitFor(() -> h.requests.stream().filter("/p.png"::equals).count() == 2);
    }

    /** A module that prefetches the names, then is replaced by next_nocache.ujbc. */
    static byte[] prefetcher(String... names) throws Exception {
        ModuleWriter m = new ModuleWriter();
        int list = m.var(INT, true);
        int start = m.at();
        for (String n : names)
            m.pushStr(n).builtin(12, 1, NONE);
        m.pushStr("next_nocache.ujbc").builtin(8, 1, NONE).show(list, 0).end();
        m.root(start);
        m.session(list, 0).view(m.box(0, 0, 176, 176, 0xffff0000));
        return m.build();
    }

    long count(String path) {
        // Counts recorded requests equal to path, so repeats are counted.
        return h.requests.stream().filter(path::equals).count();
    }

    @Test
    public void fetchCacheServesAfterRestartAndEvictsTheLeastRecentlyUsed() throws Exception {
        h.files.put("/app.ujbc", colourModule(RED, true));
        h.start("/app.ujbc");
        h.waitPixel(5, 5, RED);
        h.stop();
        h.start("/app.ujbc");
        h.waitPixel(5, 5, RED);
        // The second start was served without a new request, so one request covers both runs.
        assertEquals(1, count("/app.ujbc"));
        h.stop();

        // Three 600-byte files cannot all fit in a data size of 1500, so adding c pushes out a,
        // the least recently used.
        for (String n : new String[] { "/a.dat", "/b.dat", "/c.dat" })
            h.files.put(n, new byte[600]);
        h.files.put("/next_nocache.ujbc", colourModule(BLUE, true));
        h.files.put("/first_nocache.ujbc", prefetcher("a.dat", "b.dat", "c.dat"));
        h.files.put("/second_nocache.ujbc", prefetcher("b.dat", "c.dat", "a.dat"));
        // The extra descriptor line sets the store size that limits the cache.
        h.start("/first_nocache.ujbc", "MIDlet-Data-Size: 1500");
        h.waitPixel(5, 5, BLUE);
        h.stop();
        h.start("/second_nocache.ujbc", "MIDlet-Data-Size: 1500");
        h.waitPixel(5, 5, BLUE);
        // In the second run b and c are found and a is fetched again: a 2, b 1, c 1.
        assertEquals(2, count("/a.dat"));
        assertEquals(1, count("/b.dat"));
        assertEquals(1, count("/c.dat"));
    }

    static void set(ModuleWriter m, String bag, int slot, Object value) {
        // Picks the store builtin by the value's type; the value, slot and bag name are its three
        // arguments.
        int builtin = value instanceof String ? 26 : value instanceof Integer ? 27 : 28;
        if (value instanceof String)
            m.pushStr((String) value);
        else if (value instanceof Integer)
            m.pushInt((Integer) value);
        else
            m.pushBool((Boolean) value);
        // The boolean result is followed by op 0x0a, as in bagCall.
        m.pushInt(slot).pushStr(bag).builtin(builtin, 3, BOOL).op(0x0a);
    }

    /** Code that pushes bag slot as a string, read as type with the default dflt (null: none). */
    static void get(ModuleWriter m, String bag, int slot, int type, Object dflt) {
        if (dflt instanceof String)
            m.pushStr((String) dflt);
        else if (dflt instanceof Boolean)
            m.pushBool((Boolean) dflt);
        else if (dflt instanceof Integer)
            m.pushInt((Integer) dflt);
        // Picks the read builtin by type, with three arguments when a default is pushed and two
        // otherwise.
        int builtin = type == STR ? 29 : type == INT ? 30 : 31;
        // ORing type into 0x18 picks the op that turns that type of value into a string.
        m.pushInt(slot).pushStr(bag).builtin(builtin, dflt != null ? 3 : 2, type).op(0x18 | type);
    }

    static ModuleWriter bagModule() {
        ModuleWriter m = new ModuleWriter();
        // Variable 0 is the string that piece(m, 0, ...) appends to.
        m.var(STR, false);
        return m;
    }

    static void bagCall(ModuleWriter m, int builtin, String bag) {
        m.pushStr(bag).builtin(builtin, 1, BOOL).op(0x0a);
    }

    @Test
    public void bagsStoreTheirValuesAcrossARestart() throws Exception {
        ModuleWriter m = bagModule();
        int start = m.at();
        // Builtin 25 is called on each bag before its slots are set or read.
        bagCall(m, 25, "b");
        set(m, "b", 0, "s");
        set(m, "b", 1, 5);
        set(m, "b", 2, 1000);
        set(m, "b", 3, true);
        set(m, "b", 5, "t");
        set(m, "b", 6, false);
        bagCall(m, 32, "b");
        bagCall(m, 25, "c");
        set(m, "c", 0, "x");
        bagCall(m, 32, "c");
        // c goes through builtin 34 and d through 35; the second run finds c gone but d still
        // holding y.
        bagCall(m, 34, "c");
        bagCall(m, 25, "d");
        set(m, "d", 0, "y");
        bagCall(m, 32, "d");
        bagCall(m, 35, "d");
        m.pushStr("").store(0, STR);
        // Slot 9 was never set, slot 1 holds an int read as a string, and d reads after builtin
        // 35: each gives its default, dflt_str_none_.
        piece(m, 0, () -> get(m, "b", 9, STR, "dflt"));
        piece(m, 0, () -> get(m, "b", 1, STR, "str"));
        piece(m, 0, () -> get(m, "d", 0, STR, "none"));
        m.load(0, STR).report().end();
        m.root(start);
        h.files.put("/bag1.ujbc", m.build());
        h.start("/bag1.ujbc");
        waitRequest("/out/dflt_str_none_");
        h.stop();

        ModuleWriter n = bagModule();
        start = n.at();
        bagCall(n, 25, "b");
        n.pushStr("").store(0, STR);
        // Slots come back typed as stored, slot 4 gives its default n, and slot 2's default 7 is
        // ignored because the slot holds 1000.
        piece(n, 0, () -> get(n, "b", 0, STR, null));
        piece(n, 0, () -> get(n, "b", 1, INT, null));
        piece(n, 0, () -> get(n, "b", 2, INT, 7));
        piece(n, 0, () -> get(n, "b", 3, BOOL, null));
        piece(n, 0, () -> get(n, "b", 4, STR, "n"));
        piece(n, 0, () -> get(n, "b", 5, STR, null));
        piece(n, 0, () -> get(n, "b", 6, BOOL, true));
        // Builtin 33 on slot 0 of b makes the next read give its default, cleared.
        n.pushInt(0).pushStr("b").builtin(33, 2, BOOL).op(0x0a);
        piece(n, 0, () -> get(n, "b", 0, STR, "cleared"));
        bagCall(n, 25, "c");
        piece(n, 0, () -> get(n, "c", 0, STR, "gone"));
        bagCall(n, 25, "d");
        piece(n, 0, () -> get(n, "d", 0, STR, null));
        n.load(0, STR).report().end();
        n.root(start);
        h.files.put("/bag2.ujbc", n.build());
        h.start("/bag2.ujbc");
        // The path lists the pieces in order, ending with gone for c and y for d.
        waitRequest("/out/s_5_1000_true_n_t_false_cleared_gone_y_");
    }

    @Test
    public void packagesLoadTheirMainModuleANamedModuleAndAnImage() throws Exception {
        ModuleWriter m = new ModuleWriter();
        int list = m.var(INT, true);
        int at = m.at();
        m.pushStr("pic.png").pushInt(100).pushInt(100).pushInt(10).pushInt(10).end();
        Node image = widget(1, 0x79, at);
        at = m.at();
        m.pushStr("sub.ujbc").builtin(6, 1, NONE).end();
        Node key = m.label("k", "1", at);
        int start = m.at();
        m.show(list, 0).end();
        m.root(start);
        m.session(list, 0).view(m.box(0, 0, 176, 176, 0xffff0000), image, key);
        // The package bundles the main module, two candidate sub-modules and the image, so the
        // only request is for /app.uiepk.
        h.files.put("/app.uiepk", ModuleWriter.pack(0, new String[] { "main.ujbc", "sub.ujbc.old", "sub.ujbc", "pic.png" },
            new byte[][] { m.build(), colourModule(BLUE, true), colourModule(GREEN, true), png(10, 10, MAGENTA) }));
        h.start("/app.uiepk");
        h.waitPixel(105, 105, MAGENTA);
        assertEquals(RED, h.pixel(5, 5));
        // Green, not blue, shows sub.ujbc is matched by its exact name and not by sub.ujbc.old.
        h.press('1', 5, 5, GREEN);
        assertEquals("[/app.uiepk]", h.requests.toString());
    }

    @Test
    public void eventsStillRunAfterPauseAndResume() throws Exception {
        h.files.put("/a.ujbc", colourModule(RED, true, "1", new Object[] { 6, "b.ujbc" }));
        h.files.put("/b.ujbc", colourModule(GREEN, true));
        PlayerApp app = h.start("/a.ujbc");
        h.waitPixel(5, 5, RED);
        // Calls the lifecycle methods directly, as the runtime would on a pause and a resume.
        app.pauseApp();
        app.startApp();
        h.press('1', 5, 5, GREEN);
    }

    // ---- rules and branches under the jobs

    @Test
    public void wrapLinesBreaksAtSpacesNewlinesAndTheWidth() throws Exception {
        h.files.put("/app.ujbc", colourModule(RED, true));
        // The player is started first; the checks below use only PlayerApp's static helpers and
        // the default font.
        h.start("/app.ujbc");
        Font font = Font.getDefaultFont();
        int fh = PlayerApp.getFontHeight(font);
        java.util.Vector lines = new java.util.Vector();
        int width = font.stringWidth("aaaa bb");
        // Four lines fill the maximum height of 4 * fh exactly: aaaa bb, cc, d  e with its two
        // spaces, and then the long run of a's.
        assertEquals(4 * fh, PlayerApp.wrapLines("aaaa bb cc\nd  e aaaaaaaaaaaa", width, 4 * fh, font, fh, lines));
        assertEquals("[aaaa bb, cc, d  e, ", lines.toString().substring(0, 20));
        assertTrue(((String) lines.elementAt(3)).matches("a+"));
        // With width 1 nothing fits, so the used height is 0; lines may be null when only the
        // height is needed.
        assertEquals(0, PlayerApp.wrapLines("wide", 1, 100, font, fh, null));
        // A limit of 1.5 lines allows only one whole line, so the result is fh.
        assertEquals(fh, PlayerApp.wrapLines("a b c", width, fh + fh / 2, font, fh, null));
    }

    @Test
    public void cacheEvictsTheLeastRecentlyUsedAndKeepsItsIndexAcrossARestart() throws Exception {
        h.files.put("/app_nocache.ujbc", colourModule(RED, true));
        PlayerApp app = h.start("/app_nocache.ujbc", "MIDlet-Data-Size: 100");
        h.waitPixel(5, 5, RED);
        byte[] a = new byte[30], b = new byte[40], c = new byte[50];
        // a (30) and b (40) use 70 of the 100; reading a makes b the least recently used.
        assertTrue(app.putCached("a", a));
        assertTrue(app.putCached("b", b));
        assertSame(a, app.getCached("a"));
        // Adding c (50) would make 120, so b is evicted, leaving 80.
        assertTrue(app.putCached("c", c));
        assertNull("b was the least recently used", app.getCached("b"));
        // 101 bytes exceeds the whole store, so the put is refused.
        assertFalse(app.putCached("big", new byte[101]));
        h.stop();
        app = h.start("/app_nocache.ujbc", "MIDlet-Data-Size: 100");
        // After the restart the values are read back from the store, so they are compared by
        // content, not identity.
        assertArrayEquals(a, app.getCached("a"));
        assertArrayEquals(c, app.getCached("c"));
        app.removeCached("a");
        assertNull(app.getCached("a"));
        // The pattern removes c as well.
        app.removeCached("/*");
        assertNull(app.getCached("c"));
        assertTrue(app.putCached("a", a));
        // a is put twice and then c (50) is added: 30 + 50 fits in 100 only if a counts once, so a
        // survives.
        assertTrue(app.putCached("a", a));
        assertTrue(app.putCached("c", c));
        assertSame("a put twice is counted once", a, app.getCached("a"));
    }

    @Test
    public void cacheSkipsAValueThatDoesNotFitTheStoreAndKeepsTheOthers() throws Exception {
        h.rms = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                // The store reports 2048 + 100 bytes free, which the 200-byte value does not fit.
                return 2048 + 100;
            }
        };
        h.files.put("/app_nocache.ujbc", colourModule(RED, true));
        PlayerApp app = h.start("/app_nocache.ujbc");
        h.waitPixel(5, 5, RED);
        byte[] a = { 1 }, c = { 3 };
        app.putCached("a", a);
        app.putCached("big", new byte[200]);
        app.putCached("c", c);
        h.stop();
        app = h.start("/app_nocache.ujbc");
        // big is absent after the restart, while the 1-byte values put before and after it are
        // kept.
        assertNull(app.getCached("big"));
        assertArrayEquals(a, app.getCached("a"));
        assertArrayEquals(c, app.getCached("c"));
    }

    @Test
    public void scriptErrorsStopTheHandlerAndUnknownBuiltinsGiveDefaults() throws Exception {
        ModuleWriter m = new ModuleWriter();
        int list = m.var(INT, true), acc = m.var(STR, false), n = m.var(INT, false);
        int at = m.at();
        m.pushStr("before").report();
        // Storing a string into the int variable n stops this handler, so "after" is never
        // reported.
        m.pushStr("x").store(n, STR);
        m.pushStr("after").report().end();
        Node bad = m.label("k", "1", at);
        int start = m.at();
        m.pushStr("").store(acc, STR);
        // Builtin 99 consumes its arguments and gives defaults: 0 for INT, the empty string for
        // STR and false for BOOL, making 0__false_.
        piece(m, acc, () -> m.pushStr("dropped").pushInt(5).builtin(99, 2, INT).op(0x18));
        piece(m, acc, () -> m.builtin(99, 0, STR));
        piece(m, acc, () -> m.builtin(99, 0, BOOL).op(0x1a));
        // Called with NONE, it does not stop the root from reporting and showing the view.
        m.builtin(99, 0, NONE).load(acc, STR).report().show(list, 0).end();
        m.root(start);
        m.session(list, 0).view(bad);
        h.files.put("/app.ujbc", m.build());
        h.start("/app.ujbc");
        waitRequest("/out/0__false_");
        h.key('1');
        waitRequest("/out/before");
        // Gives the handler time to report after, had it carried on.
        Thread.sleep(200);
        assertFalse(h.requests.contains("/out/after"));
    }

    @Test
    public void polyWidgetFollowsItsVertexCount() throws Exception {
        ModuleWriter m = new ModuleWriter();
        int list = m.var(INT, true), n = m.var(INT, false);
        int at = m.at();
        // When n is not 3, the code branches to the two-point line; when n is 3 it pushes three
        // vertices and jumps past the line code.
        m.load(n, INT).pushInt(3).op(0x20).op(0x62, 21);
        m.pushInt(60).pushInt(60).pushInt(100).pushInt(60).pushInt(80).pushInt(100).pushInt(3).pushInt(0xff0000ff)
            .op(0x61, 15);
        m.pushInt(60).pushInt(60).pushInt(100).pushInt(60).pushInt(2).pushInt(0xff0000ff).end();
        Node poly = widget(6, 3, at);
        int[] keys = new int[4];
        for (int k = 2; k <= 3; k++) {
            keys[k] = m.at();
            // Each key stores k into n, then applies op 0x28 to list and shows it again, so the
            // poly widget runs its code once more.
            m.pushInt(k).store(n, INT).op(0x28, list).show(list, 0).end();
        }
        int start = m.at();
        m.pushInt(2).store(n, INT).show(list, 0).end();
        m.root(start);
        m.session(list, 0).view(m.box(0, 0, 176, 176, 0xffffffff), poly, m.label("k", "3", keys[3]),
            m.label("k", "2", keys[2]));
        h.files.put("/app.ujbc", m.build());
        h.start("/app.ujbc");
        // At first n is 2, so the line from (60,60) to (100,60) passes through (80,60), and
        // (70,80) stays white.
        h.waitPixel(80, 60, BLUE);
        assertEquals(WHITE, h.pixel(70, 80));
        h.key('3');
        // With n at 3 the triangle (60,60), (100,60), (80,100) covers (70,80).
        assertEquals(BLUE, h.pixel(70, 80));
        h.key('2');
        assertEquals(WHITE, h.pixel(70, 80));
        assertEquals(BLUE, h.pixel(80, 60));
    }
}
