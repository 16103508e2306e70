/*
 * Hosts a script engine on a MIDP device. It reads descriptor properties, builds the canvas and
 * device-capability query on the first start, answers feature queries, and forwards keys, pointer
 * and soft-key commands to the engine. It also measures and wraps text, creates widgets from type
 * codes and fetches URLs with the capability query appended. A byte cache is ordered most recent
 * first, loaded lazily from record stores and written back on quit; all cache state is guarded by
 * the cacheRecords lock. Each resource is kept in its own record store. startApp must run before
 * painting, input or fetching, since the engine, canvas and query are only set there.
 */
package dalvavan.player.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.ScriptVm;
import unnamed.GameCanvas;
import unnamed.UiModule;
import unnamed.Counter;
import unnamed.ElementGroup;
import unnamed.TextWidget;
import unnamed.Widget;
import unnamed.ImageWidget;
import unnamed.BoxWidget;
import unnamed.OvalWidget;
import unnamed.PolyWidget;
import unnamed.InputWidget;
import unnamed.RefWidget;
import unnamed.ContainerWidget;

/**
 * Passes itself to ScriptVm and GameCanvas, so those call back into it for painting, fonts,
 * features, networking and storage.
 */
public class PlayerApp extends MIDlet implements CommandListener, Runnable {
	public final Display display = Display.getDisplay(this);

	public String baseUrl;
	/**
	 * Passed unchanged to the ScriptVm constructor; the descriptor value defaults to 1.
	 */
	private final int cacheSize;
	public ScriptVm engine;
	public Canvas canvas;
	/**
	 * When positive, this replaces the canvas height reported to scripts and used as the paint
	 * clip.
	 */
	private final int fixedHeight;
	private final boolean color;
	private final int colorDepth;
	private boolean pointerEvents;
	private int canvasWidth;
	private int canvasHeight;
	private String deviceCaps;
	private String deviceQuery;
	/**
	 * 0 means default size, 1 small, 2 large; text helpers substitute it when a caller passes size
	 * 0.
	 */
	public final int defaultFontSize;

	// environment info

	private static final String platform;

	static {
		// Joins platform, configuration and profiles with commas, e.g. "X,CLDC-1.1,MIDP-2.0",
		// using "j2me" when no platform property is set.
		String tag = System.getProperty("microedition.platform");
		if (tag == null)
			tag = "j2me";
		String p;
		p = System.getProperty("microedition.configuration");
		if (p != null)
			tag = tag + "," + p;
		p = System.getProperty("microedition.profiles");
		if (p != null)
			tag = tag + "," + p;
		platform = tag;
	}

	private final String buildInfo;

	/**
	 * Used only by getFontHeight to adjust reported font heights on platforms whose tag starts
	 * with this prefix.
	 */
	private static final boolean isNokia = platform.startsWith("Nokia");

	private static final String locale;

	static {
		String tag = System.getProperty("microedition.locale");
		// Underscores become hyphens, e.g. "en_US" gives "en-US"; absent means "en".
		locale = tag != null ? tag.replace('_', '-') : "en";
	}

	// key name lists

	private static final Hashtable keyCodesByName;
	private static final Hashtable keyNamesByCode;
	/**
	 * Parallel to keyCodes: entry i of one pairs with entry i of the other. -101 and -102 are the
	 * codes commandAction posts for the two soft keys.
	 */
	private static final String[] keyNames = { "F1", "F2", "FIRE", "LEFT",
			"RIGHT", "UP", "DOWN", "GAME_A", "GAME_B", "GAME_C", "GAME_D",
			"POUND", "STAR", "SPACE", "UNLOAD" };
	private static final int[] keyCodes = { -101, -102, Canvas.FIRE,
			Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.GAME_A,
			Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D, '#', '*', ' ', -300 };

	static {
		keyCodesByName = new Hashtable();
		// Maps a key code to its index in keyNames, not to the name itself.
		keyNamesByCode = new Hashtable();
		for (int i = 0; i < keyNames.length; ++i) {
			keyCodesByName.put(keyNames[i], new Integer(keyCodes[i]));
			keyNamesByCode.put(new Integer(keyCodes[i]), new Integer(i));
		}
	}

	public PlayerApp() {
		baseUrl = getStringProperty("UJinn-Url", "");
		maxCacheBytes = getIntProperty("MIDlet-Data-Size", 5120);
		cacheSize = getIntProperty("UJinn-X-CacheLen", 1);
		fixedHeight = getIntProperty("UJinn-X-Height", -1);
		String font = getStringProperty("UJinn-X-DefaultFontSize", "");
		// Only these two exact strings are recognised; anything else, including an absent
		// property, gives 0.
		defaultFontSize = font.equals("_FONT_SIZE_SMALL") ? 1
				: font.equals("_FONT_SIZE_LARGE") ? 2
						: 0;
		String bi = getStringProperty("UJinn-X-BuildInfo", "");
		String id = getStringProperty("CarrierDeviceId", "");
		if (id.length() > 0){
			bi+=",CarrierDeviceId: "+id;
		}
		buildInfo = bi;
		color = display.isColor();
		int depth = 0;
		// Counts halvings of the colour count, a floor of log2: 256 colours gives 256, 128 … 2, so
		// 8 bits; 2 colours gives 1.
		for (int n = display.numColors(); n > 1; n >>= 1)
			++depth;
		colorDepth = depth;
	}

	/**
	 * A value that does not parse as an integer is printed and the default is returned instead.
	 */
	public int getIntProperty(String name, int defval) {
		String v = getAppProperty(name);
		if (v != null)
			try {
				return Integer.parseInt(v);
			} catch (NumberFormatException e) {
				System.err.println(e);
			}
		return defval;
	}

	public String getStringProperty(String name, String defval) {
		String v = getAppProperty(name);
		return v != null ? v : defval;
	}

	/**
	 * The first call builds everything and starts the engine at baseUrl; later calls, after
	 * pauseApp, only resume it.
	 */
	public void startApp() {
		if (engine == null) {
			engine = new ScriptVm(this, cacheSize);
			canvas = createCanvas();
			canvas.setCommandListener(this);
			pointerEvents = canvas.hasPointerEvents();
			canvasWidth = canvas.getWidth();
			// fixedHeight must be read before deviceCaps is built, because the reported height
			// goes into every request's query.
			canvasHeight = fixedHeight > 0 ? fixedHeight : canvas.getHeight();
			deviceCaps = canvasWidth + "," + canvasHeight + "," + color + ","
					+ colorDepth;
			// For example "x-devcap=240,320,true,16&x-locale=en-US"; fetchBytes appends this to
			// every URL, so it must exist before engine.start.
			deviceQuery = "x-devcap=" + deviceCaps + "&x-locale=" + locale;
			display.setCurrent(canvas);
			engine.start(baseUrl, null);
		} else {
			engine.resume();
		}
	}

	public Canvas createCanvas() {
		return new GameCanvas(this);
	}

	public void pauseApp() {
		if (engine != null)
			engine.pause();
	}

	public void destroyApp(boolean unconditional) {
		if (engine != null)
			engine.restartApp();
	}

	/**
	 * Persists the in-memory cache before exit; without this, cached entries would be lost,
	 * because loading them deleted their stores.
	 */
	public void quit() {
		flushCache();
		notifyDestroyed();
	}

	public final void run() {
		engine.drainEvents();
	}

	public void repaintRegion(int x, int y, int w, int h) {
		canvas.repaint(x, y, w, h);
		// serviceRepaints blocks until pending repaints, including this region, have been painted.
		canvas.serviceRepaints();
	}

	public final void logError(String message, Throwable e) {
	}

	/**
	 * A fixed set of class numbers is always supported; every other number is supported only if
	 * ScriptVm reports it as an event type.
	 */
	public boolean supportsFeature(int featureClass) {
		switch (featureClass) {
		case 1:
		case 2:
		case 7:
		case 23:
		case 26:
		case 27:
			return true;
		default:
			return ScriptVm.isEventType(featureClass);
		}
	}

	public boolean getBooleanFeature(int featureId) {
		switch (featureId) {
		case 0:
			return color;
		case 1:
			return pointerEvents;
		case 3:
			return true;
		}
		return false;
	}

	public int getIntFeature(int featureId) {
		switch (featureId) {
		case 0:
			return canvasWidth;
		case 1:
			return canvasHeight;
		case 2:
			return colorDepth;
		case 7:
			// Always 2, the number of soft-key slots.
			return softKeys.length;
		}
		return 0;
	}

	public String getStringFeature(int featureId) {
		switch (featureId) {
		case 0:
			return locale;
		case 1:
			return "png";
		case 100:
			// Build info, which may include the carrier device id, is appended only when
			// non-empty.
			return buildInfo.length() > 0 ? platform + "," + buildInfo
					: platform;
		}
		return "";
	}

	// graphics helpers

	public final int stringWidth(String text, int faceId, int styleBits,
			int fontSize) {
		if (fontSize == 0)
			fontSize = defaultFontSize;
		return createFont(faceId, styleBits, fontSize).stringWidth(text);
	}

	public final int getTextFontHeight(int faceId, int styleBits, int fontSize) {
		if (fontSize == 0)
			fontSize = defaultFontSize;
		return getFontHeight(createFont(faceId, styleBits, fontSize));
	}

	/**
	 * On the prefixed platforms, a font under 19 px whose gap below the baseline is at least 5 is
	 * reported 2 px shorter, e.g. height 16 with baseline 10 gives gap 6, so 14.
	 */
	public static final int getFontHeight(Font font) {
		int h = font.getHeight();
		if (isNokia && h < 19) {
			int leading = h - font.getBaselinePosition();
			if (leading >= 5)
				h -= 2;
		}
		return h;
	}

	public final int textHeight(String text, int width, int faceId, int styleBits,
			int fontSize) {
		if (fontSize == 0)
			fontSize = defaultFontSize;
		Font font = createFont(faceId, styleBits, fontSize);
		// No height limit and a null list means the text is only measured.
		return wrapLines(text, width, Integer.MAX_VALUE, font,
				getFontHeight(font), null);
	}

	/**
	 * Splits text at newlines and at the last space before the width is exceeded, or mid-word if
	 * there is none. Returns the height used, one fontHeight per line. It stops when the next line
	 * would pass maxHeight. Example with 5 characters per width, "ab cdefg": the scan stops at
	 * 'e', breaks back at the space to give "ab", skips the space, then "cdefg" fits: two lines.
	 */
	public static final int wrapLines(String text, int width, int maxHeight,
			Font font, int fontHeight, Vector lines) {
		int textHeight = 0;
		int textLen = text.length();
		int pos = 0;
		int eol = -1;
		while (pos < textLen && textHeight + fontHeight <= maxHeight) {
			// The newline search runs again only once pos has passed the previous line end, so a
			// long paragraph is scanned for '\n' once.
			if (eol < pos) {
				eol = text.indexOf('\n', pos);
				if (eol == -1)
					eol = textLen;
			}
			int n = pos;
			for (int w = 0; n < eol; ++n) {
				if ((w += font.charWidth(text.charAt(n))) > width)
					break;
			}
			// A character wider than the whole width would never advance pos, so wrapping stops
			// there.
			if (n == pos && n != eol)
				break;
			// try to find the last space, to keep words on the same line
			if (n < eol) {
				// Searches from the overflowing character back to pos+1; a space found there
				// becomes the break, and it is skipped below.
				for (int i = n; i > pos; --i) {
					if (text.charAt(i) == ' ') {
						n = i;
						break;
					}
				}
			}
			if (lines != null)
				lines.addElement(text.substring(pos, n));
			pos = n;
			// Steps past the newline so it is not emitted as the start of the next line.
			if (pos == eol)
				++pos;
			while (pos < textLen && text.charAt(pos) == ' ')
				++pos;

			textHeight += fontHeight;
		}
		return textHeight;
	}

	/**
	 * All zeros gives the device default font. Otherwise the system face is used: style bit 1 is
	 * bold, bit 2 italic, and size 1 or 2 is small or large, with anything else 0, which is
	 * SIZE_MEDIUM.
	 */
	public static final Font createFont(int faceId, int styleBits, int fontSize) {
		if (faceId == 0 && styleBits == 0 && fontSize == 0)
			return Font.getDefaultFont();
		else {
			int face = Font.FACE_SYSTEM;
			int style = 0;
			if ((styleBits & 1) != 0)
				style |= Font.STYLE_BOLD;
			if ((styleBits & 2) != 0)
				style |= Font.STYLE_ITALIC;
			int size = fontSize == 1 ? Font.SIZE_SMALL : fontSize == 2 ? Font.SIZE_LARGE
					: 0;
			return Font.getFont(face, style, size);
		}
	}

	/**
	 * Known codes give their table name; any other code becomes that single character, e.g. 53
	 * gives "5", which keyCode maps back to 53.
	 */
	public static final String keyName(int keyCode) {
		Integer index = (Integer) keyNamesByCode.get(new Integer(keyCode));
		return index != null ? keyNames[index.intValue()] : String
				.valueOf((char) keyCode);
	}

	/**
	 * A one-character string is its own code; a longer unknown name gives -1.
	 */
	public final int keyCode(String key) {
		if (key.length() == 1)
			return key.charAt(0);
		Integer code = (Integer) keyCodesByName.get(key);
		return code != null ? code.intValue() : -1;
	}

	// painting

	public static final void setColor(Graphics g, int color) {
		g.setColor(color);
	}

	public final void paintClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		engine.paint(g);
	}

	/**
	 * Holds the engine's lock so painting does not interleave with engine work synchronized on it;
	 * paint failures go to the engine instead of the display.
	 */
	public void paint(Graphics g) {
		try {
			synchronized (engine) {
				paintClip(g, 0, 0, canvasWidth, canvasHeight);
			}
		} catch (Throwable t) {
			engine.reportError("Paint Error", t);
		}
	}

	// input forwarder

	public final void keyPressed(int keyCode) {
		// Negative, device-specific codes become game actions, matching the Canvas constants in
		// keyCodes; a code with no game action becomes 0 and is dropped.
		if (keyCode < 0)
			keyCode = canvas.getGameAction(keyCode);
		if (keyCode != 0)
			engine.postKeyDown(keyCode);
	}

	public final void keyReleased(int keyCode) {
		if (keyCode < 0)
			keyCode = canvas.getGameAction(keyCode);
		if (keyCode != 0)
			engine.postKey(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		if (keyCode < 0)
			keyCode = canvas.getGameAction(keyCode);
		if (keyCode != 0)
			engine.postKeyUp(keyCode);
	}

	public final void pointerEvent(int x, int y) {
		engine.postRange(x, y);
	}

	/**
	 * BACK commands post -101 (F1), others -102 (F2). From the canvas only the code is posted; any
	 * other displayable is the text box from showTextBox, so its text goes with it.
	 */
	public final void commandAction(Command c, Displayable d) {
		int code = c.getCommandType() == Command.BACK ? -101 : -102;
		if (d == canvas) {
			engine.postCode(code);
		} else {
			TextBox tb = (TextBox) d;
			engine.postString(code, tb.getString());
		}
	}

	/**
	 * Slot 0 becomes a BACK command and slot 1 a SCREEN command, which is what lets commandAction
	 * tell them apart.
	 */
	private final Command[] softKeys = new Command[2];

	/**
	 * labels needs at least two entries; a null label removes that slot's command, and a new label
	 * replaces the old command on the canvas.
	 */
	public final void setSoftKeys(String[] labels) {
		int n = softKeys.length;
		for (int i = 0; i < n; ++i) {
			String text = labels[i];
			Command old = softKeys[i];
			Command c = text == null ? null
					: i == 0 ? new Command(text, Command.BACK, 2) : new Command(
							text, Command.SCREEN, 3);
			softKeys[i] = c;
			if (old != null)
				removeSoftKey(old);
			if (c != null)
				addSoftKey(c);
		}
	}

	public void addSoftKey(Command c) {
		canvas.addCommand(c);
	}

	public void removeSoftKey(Command old) {
		canvas.removeCommand(old);
	}

	public final void showTextBox(String title, String text) {
		// Holds up to 255 characters with constraint 0 (any text); adding the current soft keys
		// lets commandAction post the entered text.
		TextBox tb = new TextBox(title, text, 255, 0);
		int n = softKeys.length;
		for (int i = 0; i < n; ++i)
			if (softKeys[i] != null)
				tb.addCommand(softKeys[i]);
		tb.setCommandListener(this);
		display.setCurrent(tb);
	}

	public final void showCanvas() {
		display.setCurrent(canvas);
	}

	// widget factory

	public static final Widget createWidget(int type, ElementGroup group,
			int flags, int styleIndex, UiModule module) {
		switch (type) {
		case 0:
		case 9:
			return new TextWidget(type, group, flags, styleIndex);
		case 1:
			return new ImageWidget(group, flags, styleIndex, module.name);
		case 2:
			return new BoxWidget(group, flags, styleIndex);
		case 3:
			return new OvalWidget(group, flags, styleIndex);
		case 4:
		case 6:
			return new PolyWidget(type, group, flags, styleIndex);
		case 5:
		case 8:
		case 10:
		case 18:
			return new InputWidget(type, group, flags, styleIndex, module.name);
		case 7:
			return new RefWidget(group, flags, styleIndex);
		case 19:
			return new ContainerWidget(group, flags, styleIndex);
		default:
			return new Widget(group, flags, styleIndex);
		}
	}

	// network handler

	public static final String urlEncode(String value) {
		StringBuffer result = new StringBuffer();
		int len = value.length();
		for (int i = 0; i < len; ++i) {
			char c = value.charAt(i);
			if ('A' <= c && c <= 'Z')
				result.append(c);
			else if ('a' <= c && c <= 'z')
				result.append(c);
			else if ('0' <= c && c <= '9')
				result.append(c);
			else if (c <= 0x7F)
				appendEscaped(result, c);
			else if (c <= 0x07FF) {
				appendEscaped(result, 0xC0 | c >> 6);
				appendEscaped(result, 0x80 | c & 0x3F);
			} else {
				appendEscaped(result, 0xE0 | c >> 12);
				appendEscaped(result, 0x80 | c >> 6 & 0x3F);
				appendEscaped(result, 0x80 | c & 0x3F);
			}
		}
		return result.toString();
	}

	private static void appendEscaped(StringBuffer buffer, int octet) {
		appendHexDigit(buffer.append('%'), octet);
	}

	/**
	 * Writes the low byte as two uppercase hex digits, e.g. 0xA9 gives "A9".
	 */
	private static void appendHexDigit(StringBuffer buffer, int value) {
		int d = (value & 0xF0) >> 4;
		buffer.append((char) (d < 10 ? '0' + d : 'A' + d - 10));
		d = value & 0xF;
		buffer.append((char) (d < 10 ? '0' + d : 'A' + d - 10));
	}

	public byte[] fetchBytes(String url) throws IOException {
		// Uses '&' when the URL already has a query, so "a?b=1" becomes "a?b=1&x-devcap=…".
		String requestUrl = url + (url.indexOf('?') == -1 ? '?' : '&') + deviceQuery;
		InputConnection conn = (InputConnection) Connector.open(requestUrl,
				Connector.READ, true);
		try {
			if (conn instanceof HttpConnection) {
				HttpConnection hc = (HttpConnection) conn;
				// Any HTTP status other than 200 fails with the server's message.
				if (hc.getResponseCode() != HttpConnection.HTTP_OK)
					throw new IOException(hc.getResponseMessage());
			}
			int nBytes = -1;
			if (conn instanceof ContentConnection) {
				ContentConnection cc = (ContentConnection) conn;
				nBytes = (int) cc.getLength();
			}
			InputStream in = conn.openInputStream();
			try {
				// A known length is read exactly; getLength gives -1 when unknown, and then the
				// stream is read to its end.
				if (nBytes != -1) {
					byte[] buffer = new byte[nBytes];
					new DataInputStream(in).readFully(buffer);
					return buffer;
				} else {
					return ScriptVm.readAll(in);
				}
			} finally {
				in.close();
			}
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Decodes the bytes only when ScriptVm.matchesHost accepts the URL for "png" or "jpg";
	 * otherwise returns null so the caller can handle it.
	 */
	public Object createImageObject(String url, byte[] buffer) throws Exception {
	  if (ScriptVm.matchesHost(url, "png") || ScriptVm.matchesHost(url, "jpg")) {
      return Image.createImage(buffer, 0, buffer.length);
    }
	  
	  return null;
	} 

	/**
	 * For the same two kinds, the engine is asked to refresh and true is returned; false leaves
	 * loading to the caller.
	 */
	public boolean loadImage(Counter counter) throws Exception {
		String url = counter.name;
		if (ScriptVm.matchesHost(url, "png")
				|| ScriptVm.matchesHost(url, "jpg")) {
			engine.refresh();
			return true;
		} else {
			return false;
		}
	}

	// overridden hooks

	public void onLoadStart(String url) {
	}

	public void onLoadEnd(String url) {
	}

	public void requestAction(String action) {
	}

	// cache manager

	private final Hashtable cacheRecords = new Hashtable();
	/**
	 * Most recently used key first; eviction takes keys from the end.
	 */
	private final Vector cacheKeys = new Vector();
	/**
	 * Limit on the summed value lengths; one value larger than this is refused outright.
	 */
	private final int maxCacheBytes;
	private boolean cacheLoaded;
	private int cacheBytes;

	/**
	 * Called when a record store is full. Space is freed only by the first cache load, which
	 * deletes the cache stores, so this returns true at most once and the retry loops end.
	 */
	private boolean freeSpace() throws RecordStoreException {
		synchronized (cacheRecords) {
			return ensureCacheLoaded();
		}
	}

	/**
	 * Loads persisted entries once, then deletes every cache store, leaving memory as the only
	 * copy until flushCache. Returns whether any store was deleted.
	 */
	private boolean ensureCacheLoaded() throws RecordStoreException {
		if (!cacheLoaded) {
			cacheLoaded = true;
			loadCacheRecords();
			return deleteCacheStores();
		}
		return false;
	}

	/**
	 * Clears cacheLoaded after saving so a later access reloads from storage.
	 */
	private void flushCache() {
		synchronized (cacheRecords) {
			if (cacheLoaded) {
				saveCacheRecords();
				clearCache();
				cacheLoaded = false;
			}
		}
	}

	/**
	 * Four characters packed into an int that marks the index record's format.
	 */
	private static final int CACHE_MAGIC = 'S' << 24 | 'P' << 16 | 'v' << 8
			| '2';

	/**
	 * Record 1 holds the magic, a short count and the keys in UTF; record i + 2 holds key i's
	 * value. A missing store leaves the cache empty, a wrong magic stops loading, and any other
	 * failure discards what was partly loaded. Saved order is kept, so recency survives a restart.
	 */
	private void loadCacheRecords() {
		try {
			RecordStore rs = RecordStore.openRecordStore("_Cache", false);
			try {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(rs.getRecord(1)));
				if (in.readInt() != CACHE_MAGIC)
					return;
				int n = in.readShort();
				for (int i = 0; i < n; ++i) {
					String key = in.readUTF();
					byte[] v = rs.getRecord(i + 2);
					cacheKeys.addElement(key);
					cacheRecords.put(key, v);
					cacheBytes += v.length;
					System.err.println("<< " + key);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		} catch (Throwable e) {
			System.err.println("spBuild: " + e);
			e.printStackTrace();
			clearCache();
		}
	}

	/**
	 * Nothing is written for an empty cache; the index is added first so it takes record 1, and
	 * values follow in recency order.
	 */
	private void saveCacheRecords() {
		int n = cacheKeys.size();
		if (n == 0)
			return;
		try {
			deleteRecordStore("_Cache");
			RecordStore rs = RecordStore.openRecordStore("_Cache", true);
			try {
				byte[] index = serializeIndex();
				rs.addRecord(index, 0, index.length);
				for (int i = 0; i < n; ++i) {
					String key = (String) cacheKeys.elementAt(i);
					byte[] v = (byte[]) cacheRecords.get(key);
					// A value that does not fit, keeping 2048 bytes of headroom, is skipped and
					// dropped from the index, which is written again below, so later keys keep
					// record i + 2.
					if (v.length > rs.getSizeAvailable() - 2048) {
						cacheKeys.removeElementAt(i--);
						--n;
						continue;
					}
					rs.addRecord(v, 0, v.length);
					System.err.println(">> " + key);
				}
				index = serializeIndex();
				rs.setRecord(1, index, 0, index.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
		} catch (Throwable e) {
			System.err.println("spPersist: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Format is the magic int, the key count as a short, then each key in UTF.
	 */
	private byte[] serializeIndex() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);

		out.writeInt(CACHE_MAGIC);

		int n = cacheKeys.size();
		out.writeShort(n);
		for (int i = 0; i < n; ++i)
			out.writeUTF((String) cacheKeys.elementAt(i));

		return bo.toByteArray();
	}

	private void clearCache() {
		cacheRecords.clear();
		cacheKeys.removeAllElements();
		cacheBytes = 0;
	}

	/**
	 * Deletes each store whose name starts with "_Cache"; returns true if any existed.
	 */
	private static boolean deleteCacheStores() throws RecordStoreException {
		boolean deleted = false;
		String[] records = RecordStore.listRecordStores();
		if (records != null) {
			for (int i = 0, m = records.length; i < m; ++i)
				if (records[i].startsWith("_Cache"))
					deleted |= deleteRecordStore(records[i]);
		}
		return deleted;
	}

	/**
	 * A hit moves the key to the front, and index 0 is already there; a miss returns null and
	 * leaves the order alone.
	 */
	public final byte[] getCached(String key) throws RecordStoreException {
		synchronized (cacheRecords) {
			ensureCacheLoaded();
			byte[] value = (byte[]) cacheRecords.get(key);
			if (value != null) {
				int i = cacheKeys.indexOf(key);
				if (i > 0) {
					cacheKeys.removeElementAt(i);
					cacheKeys.insertElementAt(key, 0);
				}
			}
			return value;
		}
	}

	/**
	 * Evicts least recent entries from the end until the new value fits. Example: limit 5120 and
	 * 4000 bytes held, with an oldest entry of 1500; putting 2000 gives pressure 880, evicting
	 * that entry leaves 2500, and the result is 4500.
	 */
	public final boolean putCached(String key, byte[] value) {
		if (value.length > maxCacheBytes)
			return false;
		synchronized (cacheRecords) {
			// Putting an existing key again first drops its old entry and length, so each key
			// stands once in cacheKeys and in cacheBytes.
			dropCached(key);
			int pressure = cacheBytes + value.length - maxCacheBytes;
			for (int i = cacheKeys.size(); pressure > 0 && --i >= 0;) {
				Object key2 = cacheKeys.elementAt(i);
				cacheKeys.removeElementAt(i);
				int count = ((byte[]) cacheRecords.remove(key2)).length;
				cacheBytes -= count;
				pressure -= count;
			}
			cacheRecords.put(key, value);
			cacheKeys.insertElementAt(key, 0);
			cacheBytes += value.length;
			return true;
		}
	}

	public final void removeCached(String key) throws RecordStoreException {
		synchronized (cacheRecords) {
			if ("/*".equals(key)) {
				cacheLoaded = true;
				clearCache();
				deleteCacheStores();
			} else {
				ensureCacheLoaded();
				dropCached(key);
			}
		}
	}

	/**
	 * An absent key changes nothing.
	 */
	private void dropCached(String key) {
		byte[] record = (byte[]) cacheRecords.remove(key);
		if (record != null) {
			cacheKeys.removeElement(key);
			cacheBytes -= record.length;
		}
	}

	/**
	 * Each resource is its own store named by the key, with data in record 1. When the store is
	 * full, space is freed once and the read is retried; a second full error is rethrown.
	 */
	private byte[] readRecord(String key) throws RecordStoreException {
		while (true) {
			try {
				RecordStore rs = RecordStore.openRecordStore(key, false);
				try {
					return rs.getRecord(1);
				} finally {
					rs.closeRecordStore();
				}
			} catch (RecordStoreFullException e) {
				if (!freeSpace())
					throw e;
			}
		}
	}

	/**
	 * Deleting first makes the new data record 1; a store created but not written is deleted in
	 * finally, so no empty resource remains.
	 */
	private void writeRecord(String key, byte[] record)
			throws RecordStoreException {
		deleteRecordStore(key);
		for (boolean written = false; !written;) {
			try {
				RecordStore rs = RecordStore.openRecordStore(key, true);
				try {
					rs.addRecord(record, 0, record.length);
					System.err.println(">> " + key);
					written = true;
				} finally {
					rs.closeRecordStore();
					if (!written)
						RecordStore.deleteRecordStore(key);
				}
			} catch (RecordStoreFullException e) {
				if (!freeSpace())
					throw e;
			}
		}
	}

	/**
	 * Returns false when no store by that name exists instead of throwing.
	 */
	private static boolean deleteRecordStore(String key)
			throws RecordStoreException {
		try {
			RecordStore.deleteRecordStore(key);
			return true;
		} catch (RecordStoreNotFoundException e) {
			return false;
		}
	}

	/**
	 * An absent resource gives null; any other store error deletes the resource before rethrowing,
	 * so the next read returns null.
	 */
	public final byte[] readResource(String key) throws RecordStoreException {
		try {
			return readRecord(key);
		} catch (RecordStoreNotFoundException e) {
			return null;
		} catch (RecordStoreException e) {
			deleteResource(key);
			throw e;
		}
	}

	public final void writeResource(String key, byte[] record)
			throws RecordStoreException {
		writeRecord(key, record);
	}

	public final void deleteResource(String key) throws RecordStoreException {
		deleteRecordStore(key);
	}
}
