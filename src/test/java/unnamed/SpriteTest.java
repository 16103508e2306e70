/*
 * Checks the sprite layer "SpriteV01" in two ways: a compiled script run by a Host that serves
 * files, takes key presses and reads screen pixels, and direct command calls on a ScriptVm created
 * for each test. The direct tests share the vm, sheet and panel fields that layer() sets up, so
 * layer() must run before run(), instance() or playingSprite(). The scheduler test uses neither
 * and drives a CallbackScheduler on its own.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** The sprite layer "SpriteV01" through script calls, and the rules it rests on. */
public class SpriteTest {
    static final int WHITE = 0xffffff, RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

    Host h;

    @After
    public void stop() {
        // The layer's static vm is cleared after every test, including those that never start a
        // Host, so no test sees another's VM.
        if (h != null) {
            h.stop();
            h.server.stop(0);
        }
        SpriteLayer.vm = null;
    }

    static ModuleWriter sprite(ModuleWriter m, int command) {
        return m.handler("SpriteV01", command, 0);
    }

    @Test
    public void spritesAnimateMoveAndReportTheirTween() throws Exception {
        h = new Host();
        SpriteLayer.vm = null;
        ModuleWriter m = new ModuleWriter();
        int list = m.var(INT, true);
        int panel = m.var(CODEC, false), sheet = m.var(CODEC, false), spr = m.var(INT, false);
        int start = m.at();
        // Pushes are popped in reverse order, so the layer gets 20,20 first and then 100,100: a
        // panel at 20,20 that is 100 wide and high.
        sprite(m.pushInt(100).pushInt(100).pushInt(20).pushInt(20), 1).store(panel, CODEC);
        sprite(m, 6).store(sheet, CODEC);
        // Each frame pops as x,0,10,10,0, giving two 10 by 10 frames taken at x = 0 and x = 10 of
        // the image.
        for (int x = 0; x <= 10; x += 10)
            sprite(m.pushInt(0).pushInt(10).pushInt(10).pushInt(0).pushInt(x).pushStr("sprite.png").load(sheet, CODEC), 8)
                .op(0x08);
        sprite(m.pushBool(true).pushInt(5).pushInt(100).pushInt(2).pushInt(0).load(sheet, CODEC), 0xA);
        // The sprite id returned by command 0xE is kept in spr so the key handlers below can reach
        // it.
        sprite(m.load(panel, CODEC), 0xE).store(spr, INT);
        sprite(m.load(spr, INT), 0x10);
        // With the panel at 20,20 and the sprite at 10,10, the first frame covers screen pixels 30
        // to 40, which is why 35,35 is tested.
        sprite(m.pushInt(0).pushInt(10).pushInt(10).load(spr, INT), 0x16);
        sprite(m.pushBool(true).load(spr, INT), 0x1A);
        m.show(list, 0).end();
        m.root(start);
        int at = m.at();
        m.load(panel, CODEC).end();
        Node container = widget(19, 1, at);
        at = m.at();
        sprite(m.pushInt(100), 0).end();
        Node tick = m.label("t", "1", at);
        at = m.at();
        sprite(m.pushInt(0).pushInt(50).pushInt(50).load(spr, INT), 0x16).end();
        Node move = m.label("m", "2", at);
        at = m.at();
        sprite(m.pushBool(false).pushInt(1000).pushInt(10).pushInt(60).pushInt(60).load(spr, INT), 0x13);
        sprite(m.pushInt(10), 0).end();
        Node tween = m.label("w", "3", at);
        ModuleWriter.Session s = m.session(list, 0).view(m.box(0, 0, 176, 176, 0xffffffff), container,
            m.box(150, 150, 20, 20, 0xff00ff00), tick, move, tween);
        // The attribute handler's three INT arguments take the variables from this index on.
        int first = m.nextVar();
        at = m.at();
        m.load(first + 2, INT).op(0x18).pushStr("-").load(first + 1, INT).op(0x18).pushStr("-")
            .load(first, INT).op(0x18).pushStr("s").builtin(0, 6, STR).report().end();
        s.attribute("SpriteV01", 0, 0, new int[] { INT, INT, INT }, at);
        h.files.put("/app.ujbc", m.build());
        h.files.put("/sprite.png", PlayerTest.png(10, 10, RED, BLUE));
        h.start("/app.ujbc");
        // Waiting for red here means the sprite has been painted before any pixel is asserted.
        h.waitPixel(35, 35, RED);
        assertEquals("the box painted after the panel is not clipped", GREEN, h.pixel(160, 160));
        h.key('1');
        assertEquals(BLUE, h.pixel(35, 35));
        h.key('2');
        // Moving to 50,50 puts the frame at 70 to 80, and the old spot must be repainted white.
        assertEquals(BLUE, h.pixel(75, 75));
        assertEquals(WHITE, h.pixel(35, 35));
        h.key('3');
        assertEquals(BLUE, h.pixel(85, 85));
        // The script reports its string through a request, so the test waits until the host has
        // seen that path.
        Host.waitFor(() -> h.requests.contains("/out/s0-60-60"));
    }

    // ---- the layer's commands on a VM of their own

    ScriptVm vm;

    /** Runs a command; args are given in the order the command pops them. */
    ScriptVm run(int command, Object... args) {
        // Pushing from the last argument to the first leaves args[0] on top, so it is the first
        // value the command pops.
        for (int i = args.length; --i >= 0;) {
            if (args[i] instanceof Integer)
                vm.pushInt((Integer) args[i]);
            else if (args[i] instanceof Boolean)
                vm.pushBool((Boolean) args[i]);
            else
                vm.pushCodec((ProtocolHandler) args[i]);
        }
        SpriteLayer.instance.handle(command, 0, vm);
        return vm;
    }

    SpriteSheet sheet;
    Panel panel;

    /** A layer with a sheet of nine frames, frame i being i + 1 wide, and a panel. */
    void layer() {
        vm = new ScriptVm(null, 1);
        // The static vm is set before the layer is constructed, because the layer is reached
        // afterwards through SpriteLayer.instance.
        SpriteLayer.vm = vm;
        new SpriteLayer();
        sheet = (SpriteSheet) run(6).popCodec();
        // Frame i is i + 1 wide, so frame() can turn the reported width back into an index.
        for (int i = 0; i < 9; i++)
            sheet.addFrame(null, 0, 0, i + 1, 1, 0);
        panel = (Panel) run(1, 0, 0, 50, 50).popCodec();
    }

    int playingSprite(int... instances) {
        int spr = run(0xE, panel).popInt();
        for (int i : instances)
            run(0x10, spr, i);
        run(0x1A, spr, true);
        return spr;
    }

    int instance(int start, int extent, int interval, int repeats, boolean loop) {
        return run(0xA, sheet, start, extent, interval, repeats, loop).popInt();
    }

    /** The current frame's index, from its width. */
    int frame(int spr) {
        // A width of 0 gives -1, the value the instance-removal test expects once the sprite has
        // no frame to show.
        return run(0x1B, spr).popInt() - 1;
    }

    @Test
    public void framesWrapToTheStartFrame() {
        layer();
        int spr = playingSprite(instance(2, 3, 10, 1, true));
        StringBuilder seen = new StringBuilder().append(frame(spr));
        for (int i = 0; i < 3; i++) {
            run(0, 10);
            seen.append(frame(spr));
        }
        // Start 2 and extent 3 cover frames 2, 3 and 4; three 10 ms ticks give 3, 4 and then wrap
        // back to 2.
        assertEquals("2342", seen.toString());
    }

    @Test
    public void removingTheCurrentSequenceOrTweenStartsTheNext() {
        layer();
        int spr = playingSprite(instance(0, 2, 10, 0, false), instance(6, 3, 30, 0, true));
        StringBuilder seen = new StringBuilder().append(frame(spr));
        for (int ms : new int[] { 10, 10, 10, 20 }) {
            run(0, ms);
            seen.append(frame(spr));
        }
        // The first sequence shows 0 and then 1 and ends after two 10 ms ticks. The second starts
        // at 6 and holds it for its 30 ms interval, so the fourth reading is still 6. The last 20
        // ms bring the total to 30, and the frame moves to 7.
        assertEquals("01667", seen.toString());

        run(0x13, spr, 5, 0, 10, 1000, false);
        run(0x13, spr, 5, 100, 50, 1, false);
        run(0, 10);
        assertEquals(0, run(0x18, spr).popInt());
        run(0, 10);
        assertEquals("the next tween keeps its own 50 ms", 0, run(0x18, spr).popInt());
        run(0, 40);
        assertEquals(1, run(0x18, spr).popInt());
    }

    @Test
    public void removingAnInstanceKeepsTheOtherIds() {
        layer();
        int last = 0;
        for (int i = 0; i < 4; i++)
            last = instance(1, 1, 10, 0, true);
        int spr = playingSprite(last);
        assertEquals(1, frame(spr));
        run(0xB, 0);
        // The id kept from before the first instance's removal must still name the same instance,
        // so taking it off the sprite leaves no frame.
        run(0x11, spr, last);
        assertEquals(-1, frame(spr));
    }

    @Test
    public void aCallbackThatCancelsItselfLetsTheNextOneRun() {
        CallbackScheduler scheduler = new CallbackScheduler();
        int[] calls = new int[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            scheduler.scheduleAlarm(new TickListener() {
                public void stepFrame() {
                    // Cancelling from inside its own callback must not make the scheduler skip the
                    // second listener in the same tick.
                    scheduler.cancelAlarm(this);
                    calls[n]++;
                }

                public void tick() {
                }
            }, 5);
        }
        scheduler.tick(5);
        assertEquals("[1, 1]", java.util.Arrays.toString(calls));
    }

    @Test
    public void movesStopsAndResizesAskForARepaint() throws Exception {
        layer();
        int spr = playingSprite(instance(1, 1, 10, 0, true));
        // dirtyRect is private, so reflection is used to read the area the VM has marked for
        // repainting.
        Field f = ScriptVm.class.getDeclaredField("dirtyRect");
        f.setAccessible(true);
        int[] dirty = (int[]) f.get(vm);
        Object[][] commands = { { 0x16, spr, 5, 5, 0 }, { 0x12, spr }, { 0x4, panel, 60, 60 } };
        for (Object[] c : commands) {
            // Its third entry is reset before each command, so a positive value afterwards shows
            // that this command requested a repaint.
            dirty[2] = 0;
            Object[] args = new Object[c.length - 1];
            System.arraycopy(c, 1, args, 0, args.length);
            run((Integer) c[0], args);
            assertTrue("command " + c[0], dirty[2] > 0);
        }
    }
}
