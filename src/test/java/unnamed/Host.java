/*
 * Runs PlayerApp in-process under MicroEmulator with no UI, and serves modules from a local HTTP
 * server that records every request. Tests fill files, call start with a module path, and then
 * drive the app with key, softKey and the pixel waits, all of which poll through waitFor. stop
 * ends the app, while the server runs until the test stops it. The record store manager from the
 * first start is reused on later starts of the same Host.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.sun.net.httpserver.HttpServer;

import dalvavan.player.midp.PlayerApp;

/**
 * Test helper: runs the real PlayerApp inside MicroEmulator in-process, as its Headless entry
 * does, with modules served over HTTP from an in-test server on 127.0.0.1.
 */
public final class Host {
    /**
     * Maps paths to response bodies; the server thread reads it while tests write it, hence the
     * synchronized map.
     */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /** Paths the server was asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Query strings, in the same order as requests, with null for a request that had none.
     */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    public final HttpServer server;
    public PlayerApp app;
    /** The record stores; a test may set its own before the first start. */
    RecordStoreManager rms;

    public Host() throws Exception {
        // Port 0 lets the system pick a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = files.get(path);
            // A path with no body gets 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
            // The request is logged before the reply is sent, so a test sees it no later than the
            // app gets its answer.
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the MIDlet with path as its app URL; the record stores live on across starts. */
    public PlayerApp start(String path, String... properties) throws Exception {
        // Each start writes a fresh JAD whose UJinn-Url points at path on this server. Extra
        // properties are appended as raw lines, so they must already be in "Name: value" form.
        File jad = File.createTempFile("player", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Player,,dalvavan.player.midp.PlayerApp\nMIDlet-Name: Player\n"
            + "MIDlet-Vendor: dalvavan\nMIDlet-Version: 1.0\nUJinn-Url: " + url(path) + "\n");
        for (int i = 0; i < properties.length; i++)
            w.write(properties[i] + "\n");
        w.close();
        // The context supplies a no-UI display, J2SE input and fonts, and resources from the test
        // class path; platformRequest answers false to every URL.
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Host.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        // "--rms memory" keeps record stores in memory only.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
            "--propertiesjad", jad.getPath(), "dalvavan.player.midp.PlayerApp"));
        common.initParams(args, new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // A manager set by the test, or one kept from an earlier start, replaces the fresh one;
        // whichever is in use is then kept for the next start, so stores survive restarts.
        if (rms != null)
            common.setRecordStoreManager(rms);
        rms = common.getRecordStoreManager();
        common.initMIDlet(true);
        // The app counts as started only once the current MIDlet is a PlayerApp with its canvas
        // set, because key and screen use the canvas.
        app = waitFor(() -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            return m instanceof PlayerApp && ((PlayerApp) m).canvas != null ? (PlayerApp) m : null;
        });
        return app;
    }

    /** Ends the app as the device does (destroyApp), which flushes the cache to RMS. */
    public void stop() {
        // app is cleared afterwards, so a second stop does nothing.
        if (app != null)
            app.destroyApp(true);
        app = null;
    }

    public static <T> T waitFor(Callable<T> probe) throws Exception {
        // Polls every 20 ms for up to 10 seconds. A result counts once it is non-null and not
        // Boolean false, so a probe may return either a Boolean or an object.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            T v = probe.call();
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Paints the canvas into an image, as the device would, and returns its pixels (RGB). */
    public int[] screen() {
        int w = app.canvas.getWidth(), h = app.canvas.getHeight();
        Image image = Image.createImage(w, h);
        app.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // Alpha is masked off, so callers compare 0xRRGGBB values; a drawn 0xffff0000 reads as
        // 0xff0000.
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }

    public int pixel(int x, int y) {
        // Pixels are row-major: on a canvas 176 wide, (5, 5) is index 5 * 176 + 5 = 885.
        return screen()[y * app.canvas.getWidth() + x];
    }

    /** Waits until the pixel at (x, y) has the colour rgb. */
    public void waitPixel(int x, int y, int rgb) throws Exception {
        try {
            waitFor(() -> pixel(x, y) == rgb);
        } catch (AssertionError e) {
            // The timeout message gives the colour actually found, read again at that moment.
            throw new AssertionError("pixel " + x + "," + y + " is " + Integer.toHexString(pixel(x, y)));
        }
    }

    /**
     * Press and then release go straight to the canvas, outside the emulator's input method.
     */
    public void key(int keyCode) {
        ((GameCanvas) app.canvas).keyPressed(keyCode);
        ((GameCanvas) app.canvas).keyReleased(keyCode);
    }

    /** Presses a key, then waits until the pixel at (x, y) has the colour rgb. */
    public void press(int keyCode, int x, int y, int rgb) throws Exception {
        key(keyCode);
        waitPixel(x, y, rgb);
    }

    /** Presses soft key i (0 is the BACK key) on the screen now shown. */
    public void softKey(int i) throws Exception {
        // The displayable is taken before the wait, so the command goes to the screen shown when
        // softKey was called.
        Displayable d = app.display.getCurrent();
        // Polls until soft key i is set.
        Command c = waitFor(() -> softKeys()[i]);
        app.commandAction(c, d);
    }

    public Command[] softKeys() throws Exception {
        // softKeys is private in PlayerApp, so reflection reads it.
        java.lang.reflect.Field f = PlayerApp.class.getDeclaredField("softKeys");
        f.setAccessible(true);
        return (Command[]) f.get(app);
    }

    public TextBox textBox() throws Exception {
        // Polls until a TextBox is the current screen and returns it.
        return waitFor(() -> app.display.getCurrent() instanceof TextBox ? (TextBox) app.display.getCurrent() : null);
    }
}
