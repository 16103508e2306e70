/*
 * Runs compiled UI modules: events are kept in a circular list headed by queueHead and sorted by
 * due time, drainEvents pulls them through nextEvent, and runEvent finds the handler group for
 * each one under the VM lock, runs it with execute and then repaints the collected dirty
 * rectangle. A loader thread (run) takes url/store pairs from messageQueue, fetches and decodes
 * the bytes, and posts them back as RESOURCE events. Those events wake the waiters on each
 * Counter, which may decode a module and queue NEW_SCRIPT to activate it. Resources are
 * reference-counted in resourceTable, and released ones sit in resourceOrder until it is trimmed
 * to resourceFloor entries. Bags are per-url value vectors saved in a tagged binary format.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import dalvavan.player.midp.PlayerApp;

// Script virtual machine: module/resource lifecycle, event loop, widget
// focus & paint scheduling, bytecode interpreter
public final class ScriptVm implements Runnable {
  /**
   * Day number when the VM was built; builtin 3 pushes the milliseconds elapsed since the start of
   * that day.
   */
  private final int startDay = currentDay();

  /**
   * Whole days since the epoch, from integer division of milliseconds by 86,400,000; 1.5 days of
   * milliseconds gives 1.
   */
  private static int currentDay() {
    return (int)(System.currentTimeMillis() / (24L * 60 * 60 * 1000));
  }

  /**
   * Booleans are stored as these two identity markers, both on the value stack and in bags, and
   * are always compared with ==.
   */
  public static final Object FALSE_TOKEN = new Object();
  public static final Object TRUE_TOKEN = new Object();

  private final PlayerApp platform;

  /**
   * URLs of top-level modules that were replaced by a module not marked loaded; backOne pops the
   * last one and reopens it.
   */
  private final Vector backStack = new Vector();
  /**
   * Active modules kept in ascending flags order: paint walks forward so later entries draw on
   * top, and hit tests walk backward so those same entries are tried first.
   */
  private final Vector modules = new Vector();
  private UiModule currentModule;

  /**
   * Volatile because the loader thread and the event threads both read it without sharing a lock.
   */
  private volatile int state = 0; // 0: not run, 1: running, 2: suspend, 3: exit
  /**
   * Holds minX, minY, maxX, maxY. It starts as all zeros, because the screen size is only read in
   * start, and runEvent resets it to an empty box after each event.
   */
  private int[] dirtyRect;
  private int screenWidth, screenHeight;
  /**
   * False while page has changed but the platform has not yet been told; flushPage applies the
   * change after an event has run.
   */
  private boolean pageClean = true;
  private InputWidget page;
  /**
   * One flag per soft-key slot; flushDirty resolves slot i through the handler for code -101 - i,
   * so the codes are -101 and -102.
   */
  private final boolean[] dirtyFlags = new boolean[2];
  /**
   * Last labels sent to setSoftKeys, kept so that an unchanged label doesn't trigger another
   * platform call.
   */
  private final String[] lastTitles = new String[2];
  /**
   * Payload of the event being run, read by builtin 74; runEvent sets it back to null after
   * execute.
   */
  private Object lastValue;
  /**
   * Protocol handlers by name, created lazily in getHandler and reset together in shutdownCodecs.
   */
  private Hashtable codecCache = new Hashtable();
  /**
   * Maps each Counter to a Vector of the modules or widgets waiting for its value; notifyWaiters
   * empties the entry once the value arrives.
   */
  private final Hashtable resourceWaiters = new Hashtable();

  /**
   * Stored as a resource's value when loading failed, so that failure can be told apart from null,
   * which means not loaded yet.
   */
  private static final Object SENTINEL = Counter.unset;

  /**
   * resourceTable maps url to Counter. resourceOrder lists the urls of unreferenced resources with
   * the most recently released at index 0, so trimming from the tail drops the oldest.
   */
  private final Hashtable resourceTable = new Hashtable();
  private final Vector resourceOrder = new Vector();
  /**
   * Number of unreferenced resources kept when the list is trimmed; collect and clearResources
   * trim to 0 instead.
   */
  private final int resourceFloor;

  /**
   * Sentinel of the circular event list; its monitor guards the list and every change of state.
   */
  private final Event queueHead;

  /**
   * Reference point for event times, which are stored as milliseconds elapsed since it.
   * Subtracting one int from another wraps, so the difference stays right while the span is under
   * about 24.8 days.
   */
  private int startTime = millisSinceDay(0);

  // Milliseconds elapsed since the start of the given day number
  private static int millisSinceDay(int day) {
    // With day 0 this is the current time truncated to an int. With startDay it is the number of
    // milliseconds since the UTC midnight that began that day.
    return (int)(System.currentTimeMillis() - day * 86400000L);
  }

  /**
   * Pushed onto valueStack for each int whose value lives on intStack; this keeps the two stacks
   * in step and lets popInt check the type.
   */
  private static final Object INT_MARK = new Object();

  private Object[] valueStack = new Object[10];
  private int valueTop;
  private int[] intStack = new int[10];
  private int intTop;

  /**
   * Flat list of pairs: a url followed by its store, which is either a Counter to fill or
   * GET_MARK.
   */
  private final Vector messageQueue = new Vector();
  /**
   * A store equal to this tells the loader to remove the url from the platform cache instead of
   * fetching it.
   */
  private static final Object GET_MARK = new Object();

  private final Hashtable bags = new Hashtable();

  public ScriptVm(PlayerApp platform, int resourceFloor) {
    this.platform = platform;
    this.resourceFloor = resourceFloor;
    int[] rect = new int[4];
    rect[2] = screenWidth;
    rect[3] = screenHeight;
    dirtyRect = rect;
    // A head whose next is itself is the empty list, and both scheduleAt and nextEvent test for
    // that.
    this.queueHead = new Event(-1, null, 0);
    this.queueHead.next = this.queueHead;
  }

  public String getUrl() {
    return currentModule.name;
  }

  /**
   * Reads screen size features 0 and 1 and sets the running state before either thread starts, so
   * timers already count from startTime.
   */
  public void start(String appUrl, String dropUrl) {
    screenWidth = platform.getIntFeature(0);
    screenHeight = platform.getIntFeature(1);
    state = 1;
    if (dropUrl != null) {
      // A cache drop for dropUrl is queued ahead of the root load, so the loader thread
      // handles it first.
      enqueueMessage(dropUrl, GET_MARK);
    }
    UiModule root = new UiModule(appUrl);
    // A root marked loaded is never pushed onto backStack when it is activated.
    root.loaded = true;
    // The fetch is only queued here; the loader thread started just below takes it, and the root
    // is entered once its RESOURCE event runs.
    openResource(appUrl, root);
    new Thread(this).start();
    new Thread(platform).start();
  }

  public void pause() {
    suspendTimers();
  }

  public void resume() {
    resumeTimers();
  }

  public void reportError(String message, Throwable err) {
    // Running out of memory forces every unreferenced resource to be dropped before the error is
    // logged.
    if (err instanceof OutOfMemoryError) {
      collectIfLow(true);
    }
    System.err.println(message + ": " + err.getMessage());
    err.printStackTrace();
    platform.logError(message, err);
  }

  private void collectIfLow(boolean force) {
    // Trims only when free memory is under 51,200 bytes, unless force is set.
    if (force || Runtime.getRuntime().freeMemory() < 50 * 1024) {
      collect();
    }
  }

  public static boolean isEventType(int type) {
    switch (type) {
      case Event.RESOURCE:
      case Event.REFRESH:
      case Event.FINISH:
      case Event.EXTENSION_EVENT:
        return true;
      default:
        return false;
    }
  }

  /**
   * page is the input widget whose text box the platform shows; setting it defers the actual
   * switch to flushPage.
   */
  public void setPage(InputWidget widget) {
    if (widget != page) {
      page = widget;
      pageClean = false;
    }
  }

  public void clearPage(InputWidget widget) {
    if (widget == page) {
      page = null;
      pageClean = false;
    }
  }

  /**
   * Shows a text box with the widget's label and current string when a page is set, and otherwise
   * returns to the canvas.
   */
  private void flushPage() {
    if (!pageClean) {
      if (page != null) {
        String label = page.label;
        Variable value = page.target;
        platform.showTextBox(label, value.getString());
      } else {
        platform.showCanvas();
      }
      pageClean = true;
    }
  }

  public static Widget openWidget(int type, ElementGroup target, int flags, int styleIndex, UiModule module) {
    return PlayerApp.createWidget(type, target, flags, styleIndex, module);
  }

  private void enter(UiModule module) {
    // A top-level module first queues code -300 for the modules it is about to replace; equal due
    // times keep insertion order, so that code runs before NEW_SCRIPT.
    if (module.parent == null) {
      postCode(-300);
    }
    schedule(new Event(Event.NEW_SCRIPT, module, 0));
  }

  private void postResource(Counter resource, Object data) {
    // The Counter and its data travel as a pair and are unpacked in the RESOURCE branch of
    // runEvent.
    schedule(new Event(Event.RESOURCE, new Object[] { resource, data }, 0));
  }

  private void postEvent(int type, Object widget) {
    // arg is the style index; runEvent runs the owner group of widget.getStyle(type).
    schedule(new Event(Event.BACK_PAGE, widget, type));
  }

  public void finish() {
    // Code -300 is queued before FINISH, so its handlers still run before shutdown.
    postCode(-300);
    schedule(new Event(Event.FINISH, null, 0));
  }

  /**
   * Runs synchronously on the calling thread instead of through the queue, first the -300 code and
   * then the shutdown.
   */
  public void restartApp() {
    postKey(-300);
    runEvent(new Event(Event.FINISH, null, 0));
  }

  public void postCode(int code) {
    schedule(new Event(Event.CODE_EVENT, null, code));
  }

  public void postKey(int keyCode) {
    // The key events below are run at once on the calling thread; runEvent synchronizes on the VM,
    // so they still don't overlap with queued events.
    runEvent(new Event(Event.CODE_EVENT, PlayerApp.keyName(keyCode), keyCode));
  }

  public void postKeyDown(int keyCode) {
    runEvent(new Event(Event.KEY_DOWN_EVENT, PlayerApp.keyName(keyCode), keyCode));
  }

  public void postKeyUp(int keyCode) {
    runEvent(new Event(Event.KEY_UP_EVENT, PlayerApp.keyName(keyCode), keyCode));
  }

  public void postString(int code, String str) {
    schedule(new Event(Event.STRING_EVENT, str, code));
  }

  private void postObject(int code, Object obj) {
    schedule(new Event(Event.OBJECT_EVENT, obj, code));
  }

  public void postRange(int x, int y) {
    // Packs x into the low 16 bits and y into the high bits, and runEvent recovers each with a
    // short cast, so both must fit in 16 signed bits. For example, x=10 and y=20 give 1310730.
    runEvent(new Event(Event.RANGE_EVENT, null, (x & 0xffff) | (y << 16)));
  }

  public void refresh() {
    // Marks the whole screen dirty so that the REFRESH event repaints all of it.
    expandDirty(0, 0, screenWidth, screenHeight);
    schedule(new Event(Event.REFRESH, null, 0));
  }

  public void paint(Object graphics) {
    // Modules are drawn in list order, so those with higher flags paint over those with lower
    // ones.
    for (Enumeration e = modules.elements(); e.hasMoreElements(); ) {
      UiModule module = (UiModule)e.nextElement();
      BoardSession[] arr = module.nodes;
      if (arr == null)
        continue;
      for (int i = 0; i < arr.length; i++) {
        BoardSession sess = arr[i];
        if (sess.active) {
          sess.paint(graphics);
        }
      }
    }
  }

  public int lookupIndex(String keyName) {
    return platform.keyCode(keyName);
  }

  private Widget hitTest(int nameKey, int value) {
    // Searches modules from highest flags down and sessions from last to first, and returns the
    // first cell that matches.
    for (int m = modules.size(); --m >= 0; ) {
      UiModule module = (UiModule)modules.elementAt(m);
      BoardSession[] arr = module.nodes;
      if (arr != null) {
        for (int i = arr.length; --i >= 0; ) {
          BoardSession sess = arr[i];
          if (!sess.active) {
            continue;
          }
          Widget node = sess.findCell(nameKey, value);
          if (node != null) {
            return node;
          }
        }
      }
    }

    return null;
  }

  public ElementGroup findGraphic(String key, ProtocolHandler activeValue) {
    for (int m = modules.size(); --m >= 0; ) {
      UiModule module = (UiModule)modules.elementAt(m);
      BoardSession[] arr = module.nodes;
      if (arr != null) {
        for (int i = arr.length; --i >= 0; ) {
          BoardSession sess = arr[i];
          if (!sess.active) {
            continue;
          }
          // A session qualifies when it has a secondary group for key. If it also has a primary
          // group, that group is run, and the session counts only if the handler left on top of
          // the stack is the same object as activeValue.
          ElementGroup group = sess.findSecondary(key);
          if (group != null) {
            ElementGroup alt = sess.findPrimary(key);
            if (alt != null) {
              execute(alt, 0);
              if (activeValue != popCodec()) {
                continue;
              }
            }
            return group;
          }
        }
      }
    }
    return null;
  }

  private Widget hitTestPoint(int x, int y) {
    for (int m = modules.size(); --m >= 0; ) {
      UiModule module = (UiModule)modules.elementAt(m);
      BoardSession[] arr = module.nodes;
      if (arr != null) {
        for (int i = arr.length; --i >= 0; ) {
          BoardSession sess = arr[i];
          if (sess.active) {
            // Searches each active session over the full 0..65535 region for the cell under the
            // point.
            Widget node = sess.findRegion(x, y, 0, 0, 65535, 65535);
            if (node != null) {
              return node;
            }
          }
        }
      }
    }
    return null;
  }

  public void markDirty(int keyIndex) {
    // keyIndex must be 0 or 1, the two soft-key slots.
    dirtyFlags[keyIndex] = true;
  }

  private void flushDirty() {
    boolean changed = false;
    for (int i = 0; i < dirtyFlags.length; i++) {
      if (dirtyFlags[i]) {
        Widget node = hitTest(0, -101 - i);
        String label = (node instanceof InputWidget) ? ((InputWidget)node).label : null;
        String prev = lastTitles[i];
        // The reference test covers the case where both are null before equals is called.
        if (prev != label && (prev == null || !prev.equals(label))) {
          lastTitles[i] = label;
          changed = true;
        }
        dirtyFlags[i] = false;
      }
    }
    if (changed) {
      platform.setSoftKeys(lastTitles);
    }
  }

  /**
   * Only grows the box. After a reset to {W,H,0,0}, a call with (10,20,30,40) gives {10,20,30,40}.
   */
  public void expandDirty(int minX, int minY, int maxX, int maxY) {
    int[] rect = dirtyRect;
    if (minX < rect[0]) {
      rect[0] = minX;
    }
    if (minY < rect[1]) {
      rect[1] = minY;
    }
    if (maxX > rect[2]) {
      rect[2] = maxX;
    }
    if (maxY > rect[3]) {
      rect[3] = maxY;
    }
  }

  /**
   * Finds the handler group under the VM lock, runs it, then takes and resets the dirty box; the
   * repaint is issued outside the lock. Any Throwable is reported instead of passed on.
   */
  public void runEvent(Event event) {
    try {
      int x = 0;
      int y = 0;
      int dirtyW = 0;
      int dirtyH = 0;
      synchronized (this) {
        ElementGroup next = null;
        int arg = event.arg;
        switch (event.type) {
          case Event.REFRESH: {
            break;
          }
          case Event.CODE_EVENT: {
            lastValue = event.payload;
            Widget node = hitTest(0, arg);
            if (node != null) {
              next = node.getStyle(0).owner;
            } else if (arg == -101) {
              backOne();
            }
            break;
          }
          case Event.STRING_EVENT: {
            // Text is taken only while an input page is open: it is stored in the page's target
            // variable, the page is closed, and a cell bound to the code is run if one exists.
            if (page != null) {
              page.target.value = (String)event.payload;
              clearPage(page);
              Widget node = hitTest(0, arg);
              if (node != null) {
                next = node.getStyle(0).owner;
              } else {
                flushPage();
              }
            }
            break;
          }
          case Event.RANGE_EVENT: {
            Widget node = hitTestPoint((short)arg, (short)(arg >> 16));
            if (node != null) {
              next = node.getStyle(0).owner;
            }
            break;
          }
          case Event.OBJECT_EVENT: {
            lastValue = event.payload;
            Widget node = hitTest(arg, -1);
            if (node != null) {
              next = node.getStyle(arg).owner;
            }
            break;
          }
          case Event.BACK_PAGE: {
            next = ((Widget)event.payload).getStyle(arg).owner;
            break;
          }
          case Event.RESOURCE: {
            Object[] pair = (Object[])event.payload;
            Counter resource = (Counter)pair[0];
            Object value = pair[1];
            resource.value = value;
            notifyWaiters(resource);
            // Failed loads, marked with SENTINEL, are not sent to loadImage.
            if (value != SENTINEL && resource.hasUnlocked()) {
              platform.loadImage(resource);
            }
            break;
          }
          case Event.FINISH: {
            // Resets the handlers, stops the event queue and wakes the loader so run returns, then
            // returns early and skips the repaint.
            shutdownCodecs();
            markStopped();
            wakeWaiters();
            platform.quit();
            return;
          }
          case Event.NEW_SCRIPT: {
            UiModule module = (UiModule)event.payload;
            // activate returns false when a child's parent is not ready; the module is then
            // dropped and nothing runs.
            if (activate(module)) {
              next = module.rootGroup;
            }
            break;
          }
          case Event.CALLBACK_EVENT: {
            BoardSession active = (BoardSession)event.payload;
            // Runs only if the session still records this event as pending, so a timer made stale
            // by a later swap does nothing.
            if ((active.pending == event)) {
              next = active.target;
            }
            break;
          }
          case Event.EXTENSION_EVENT: {
            if (event.payload instanceof Batch) {
              Batch payload = (Batch)event.payload;
              if (payload.args != null) {
                // Arguments are pushed from last to first, so element 0 ends up on top of the
                // stack.
                for (int i = payload.args.size() - 1; i >= 0; i--) {
                  Object obj = payload.args.elementAt(i);
                  if (obj instanceof String) {
                    pushString((String)obj);
                  } else if (obj instanceof Integer) {
                    pushInt(((Integer)obj).intValue());
                  } else if (obj instanceof Boolean) {
                    pushBool(((Boolean)obj).booleanValue());
                  } else if (obj instanceof ProtocolHandler) {
                    pushCodec((ProtocolHandler)obj);
                  }
                }
              }
              next = findGraphic(payload.key, payload.handler);
              if (next != null) {
                for (int i = 0; i < next.firstCount; i++) {
                  Variable var = next.getHandle(i);
                  var.read(this);
                }
              }
            } else {
              throw new Exception("EXTENSION_EVENT arg error");
            }
            break;
          }
          case Event.KEY_UP_EVENT: {
            lastValue = event.payload;
            Widget node = hitTest(Event.KEY_UP_EVENT, arg);
            if (node != null) {
              next = node.getStyle(Event.KEY_UP_EVENT).owner;
            }
            break;
          }
          case Event.KEY_DOWN_EVENT: {
            lastValue = event.payload;
            Widget node = hitTest(Event.KEY_DOWN_EVENT, arg);
            if (node != null) {
              next = node.getStyle(Event.KEY_DOWN_EVENT).owner;
            }
            break;
          }
          default:
            throw new RuntimeException();
        }
        if (next != null) {
          // The finally clears lastValue and both stacks even when the script throws, so nothing
          // left over reaches the next event.
          try {
            execute(next, 0);
          } finally {
            lastValue = null;
            clearStacks();
          }
          flushDirty();
          flushPage();
        }
        // With the reset box {W,H,0,0} and nothing expanded, the width becomes 0 - W, so no
        // repaint is asked for.
        int[] rect = dirtyRect;
        x = rect[0];
        y = rect[1];
        dirtyW = rect[2] - x;
        dirtyH = rect[3] - y;
        rect[0] = screenWidth;
        rect[1] = screenHeight;
        rect[2] = 0;
        rect[3] = 0;
      }
      if (dirtyW > 0 && dirtyH > 0) {
        platform.repaintRegion(x, y, dirtyW, dirtyH);
      }
    } catch (Throwable t) {
      reportError("Eval Error", t);
    }
  }

  /**
   * Interprets bytes from target.index + pc in module.data until opcode 0. Opcodes with bit 0x08
   * clear go to the first switch. The rest split into a group (op & 0xf8) and a subop (op & 0x07)
   * giving the value type: 0 int, 1 string, 2 bool, 7 none. Calls recurse into execute. When the
   * group ends, its variables are reset.
   */
  public ScriptVm execute(ElementGroup target, int pc) {
    UiModule module = target.owner;
    byte[] code = module.data;
    int off = pc + target.index;
    byte op;
    OP_LOOP: while ((op = code[off++]) != 0) {
      if ((op & 0x08) == 0) {
        switch ((int)op) {
          case 0x01:
            // Big-endian four-byte constant: bytes 00 00 01 02 push 258.
            pushInt(((code[off++] & 0xff) << 24) + ((code[off++] & 0xff) << 16) + ((code[off++] & 0xff) << 8)
              + (code[off++] & 0xff));
            continue;
          case 0x02:
            // The byte is sign-extended, so 0xFF pushes -1.
            pushInt(code[off++]);
            continue;
          case 0x03:
            pushBool(true);
            continue;
          case 0x04:
            pushBool(false);
            continue;
          case 0x05:
            pushCodec(null);
            continue;
          case 0x10:
            // Java evaluates the left operand first, so the top of the stack is the left operand.
            // After pushing 3 then 5, 0x11 gives 5 - 3 = 2. Division by zero throws and is
            // reported by runEvent.
            pushInt(popInt() + popInt());
            continue;
          case 0x11:
            pushInt(popInt() - popInt());
            continue;
          case 0x12:
            pushInt(popInt() * popInt());
            continue;
          case 0x13:
            pushInt(popInt() / popInt());
            continue;
          case 0x14:
            pushInt(popInt() % popInt());
            continue;
          case 0x15:
          case 0x16: {
            int topv = popInt();
            int botv = popInt();
            // 0x15 pushes the smaller of the two values and 0x16 the larger: with flag false, topv
            // wins whenever it is not below botv.
            boolean flag = (op == 0x15) ? true
              : false;
            pushInt((flag == (topv < botv)) ? topv
              : botv);
            continue;
          }
          case 0x20:
          case 0x21:
          case 0x22: {
            int topv = popInt();
            int botv = popInt();
            boolean opV;
            if (op == 0x20) {
              opV = topv == botv;
            } else
            if (op == 0x21) {
              // As with arithmetic, the top value is on the left, so 0x21 is true when top < next.
              opV = topv < botv;
            } else {
              opV = topv > botv;
            }
            pushBool(opV);
            continue;
          }
          case 0x23:
          case 0x24:
          case 0x25: {
            boolean dv = popBool();
            boolean opV;
            if (op == 0x23) {
              // Both operands are always popped, with no short-circuit; 0x25 pops only one.
              opV = dv & popBool();
            } else
            if (op == 0x24) {
              opV = dv | popBool();
            } else {
              opV = !dv;
            }
            pushBool(opV);
            continue;
          }
          case 0x26:
            // Pushes true when the popped handler reference is null.
            pushBool(popCodec() == null);
            continue;
          case 0x60:
          case 0x70:
            // 0x60 reads an unsigned string index inline, and 0x70 pops it.
            pushString(module.getString(op == 0x60 ? code[off++] & 0xff : popInt()));
            continue;
          // 0x61: jump, 0x62: jump when false
          case 0x61:
          case 0x62: {
            byte offset = code[off++];
            // Only the conditional form pops a value; true falls through. The signed offset is
            // counted from the byte after it, so jumps reach -128..127.
            if (op != 0x61 && popBool()) {
              continue;
            }
            off += offset;
            continue;
          }
          // 0x71: jump, 0x72: jump when false, offset taken from the stack
          case 0x71:
          case 0x72: {
            // The offset is popped before the condition, so the condition must sit below it on the
            // stack.
            int offset = popInt();
            if (op != 0x71 && popBool()) {
              continue;
            }
            off += offset;
            continue;
          }
          case 0x80:
            continue;
          default:
            throw new RuntimeException();
        }
      }
      // subop is the value type used below for checks and defaults.
      int subop = op & 0x07;
      int opGroup = op & 0xf8;
      OPS: switch (opGroup) {
        case 0x08:
          // 0x08 discards the top value of type subop.
          if (subop == 0) {
            popInt();
            continue;
          }
          if (subop == 1) {
            popString();
            continue;
          }
          if (subop == 2) {
            popBool();
            continue;
          }
          throw new RuntimeException();
        case 0x18:
          // 0x18 converts the top value to a string; a string (subop 1) is left as it is.
          if (subop == 0) {
            pushString(String.valueOf(popInt()));
            continue;
          }
          if (subop == 1) {
            continue;
          }
          if (subop == 2) {
            pushString(String.valueOf(popBool()));
            continue;
          }
          throw new RuntimeException();
        case 0x28:
        case 0x38:
        case 0x48:
        case 0x58:
        case 0x68:
        case 0x78: {
          // bit 0x10 set: variable index comes from the stack
          int kind = opGroup & ~0x10;
          // The variable's declared type must equal subop, otherwise the opcode throws.
          Variable var = module.getVariable(opGroup == kind ? code[off++] & 0xff : popInt());
          if (subop != var.type) {
            throw new RuntimeException();
          }
          if (!var.isComposite()) {
            // A plain variable allows only write (0x68) and read (0x48).
            if (kind == 0x68) {
              var.write(this);
              continue;
            }
            if (kind == 0x48) {
              var.read(this);
              continue;
            }
            throw new RuntimeException();
          }
          ListVariable list = (ListVariable)var;
          // For an array, readElement picks the element that the remaining steps act on.
          if (list.isArray()) {
            list = list.readElement(this);
          }
          if (kind == 0x68) {
            list.write(this);
            continue;
          }
          if (kind == 0x28) {
            // 0x28 deactivates the list's current session and clears it.
            BoardSession active = list.head;
            if (active != null) {
              list.head = null;
              active.deactivate(this, 0, 0, 65535, 65535);
            }
            continue;
          }
          list.read(this);
          BoardSession next = swapSession(list);
          if (next != null) {
            ElementGroup handler = next.target;
            if (handler != null) {
              int delay = next.result;
              // If the new session's handler has a positive result, the handler is scheduled that
              // many milliseconds later and the event is stored as pending; otherwise it runs now.
              if (delay > 0) {
                Event timed = new Event(Event.CALLBACK_EVENT, next, 0);
                scheduleAt(timed, delay);
                next.pending = timed;
                continue;
              }
              execute(handler, 0);
            }
          }
          continue;
        }
        case 0x88:
        case 0x98:
        case 0xa8:
        case 0xb8: {
          int kind = opGroup & ~0x10;
          int index;
          int argc;
          // The inline form reads the index and then argc; the stack form pops them in that same
          // order.
          if (opGroup == kind) {
            index = code[off++] & 0xff;
            argc = code[off++] & 0xff;
          } else {
            index = popInt();
            argc = popInt();
          }
          if (kind == 0x88) {
            ElementGroup callee = module.getGroup(index);
            // A script call must match the callee's return type and its parameter count exactly,
            // or it throws.
            if (callee.returnType == subop && callee.firstCount == argc) {
              callee.write(this);
              execute(callee, 0);
              continue;
            }
            throw new RuntimeException();
          }
          // built-in functions
          switch (index) {
            case 0: {
              StringBuffer sb = new StringBuffer();
              for (int count = 0; count < argc; count++) {
                // Strings are popped from the top, so pushing "a" then "b" builds "ba".
                sb.append(popString());
              }
              pushString(sb.toString());
              continue;
            }
            case 1:
              pushBool(popString().equals(popString()));
              continue;
            case 2:
              pushInt(popString().length());
              continue;
            case 3:
              pushInt(millisSinceDay(startDay));
              continue;
            case 4:
              pushInt(nextRandom(popInt()));
              continue;
            case 5:
              pushString(PlayerApp.urlEncode(popString()));
              continue;
            case 6: {
              // The module is not marked loaded, so activating it pushes the current top-level url
              // onto backStack.
              String url = resolveUrl(module.name, popString());
              openResource(url, new UiModule(url));
              continue;
            }
            case 7:
              backOne();
              continue;
            case 8: {
              // Marked loaded, so the current module is replaced without a backStack entry.
              String url = resolveUrl(module.name, popString());
              UiModule child = new UiModule(url);
              child.loaded = true;
              openResource(url, child);
              continue;
            }
            case 9: {
              String key = popString();
              String url = resolveUrl(module.name, popString());
              // The key is popped first, then the url, then an optional id when argc is above 2.
              int id = argc > 2 ? popInt() : 0;
              openResource(url, new UiModule(url, module, key, id));
              continue;
            }
            case 10:
              deactivate(module, popString());
              continue;
            case 11: {
              UiModule parent = module.parent;
              if (parent == null) {
                backOne();
                continue;
              }
              // Closes the module the code belongs to: a top-level module goes back, and a child
              // is removed from its parent under its own key.
              deactivate(parent, module.key);
              continue;
            }
            case 12:
              // Prefetches without taking a reference, so the resource starts out unreferenced in
              // resourceOrder.
              acquire(resolveUrl(module.name, popString()), false, null);
              continue;
            case 13:
              // The begin index is popped before the end index.
              pushString(popString().substring(popInt(), popInt()));
              continue;
            case 14: {
              String text = popString();
              try {
                pushInt(Integer.valueOf(text).intValue());
                continue;
              } catch (NumberFormatException e) {
                pushInt(0);
                continue;
              }
            }
            case 15:
              pushInt(platform.getIntFeature(popInt()));
              continue;
            case 16:
              pushString(platform.getStringFeature(popInt()));
              continue;
            case 17: {
              String text = popString();
              int first = popInt();
              int second = popInt();
              int third = popInt();
              // The three ints are passed in reverse pop order.
              pushInt(platform.stringWidth(text, third, second, first));
              continue;
            }
            case 18: {
              int first = popInt();
              int second = popInt();
              int third = popInt();
              pushInt(platform.getTextFontHeight(third, second, first));
              continue;
            }
            case 20:
              pushBool(platform.getBooleanFeature(popInt()));
              continue;
            case 21: {
              String url = resolveUrl(module.name, popString());
              try {
                platform.platformRequest(url);
              } catch (ConnectionNotFoundException e) {
                reportError("Request Error", e);
              }
              continue;
            }
            case 22:
              platform.requestAction(popString());
              continue;
            case 23: {
              String key = popString();
              if ("/*".equals(key)) {
                clearResources();
              } else {
                key = resolveUrl(module.name, key);
                dropResource(key);
              }
              enqueueMessage(key, GET_MARK);
              continue;
            }
            case 24:
              System.err.println(popString());
              continue;
            case 25:
              pushBool(loadBag(popString()));
              continue;
            case 26:
              // Each bag call pops the url first and then the slot index, then the value if there
              // is one.
              pushBool(bagSet(popString(), popInt(), popString()));
              continue;
            case 27:
              pushBool(bagSet(popString(), popInt(), new Integer(popInt())));
              continue;
            case 28:
              pushBool(bagSet(popString(), popInt(), popBool() ? TRUE_TOKEN : FALSE_TOKEN));
              continue;
            case 29: {
              Object value = bagGet(popString(), popInt());
              // The fallback value is popped only when argc is 3, and a missing or wrongly typed
              // slot yields it.
              String str = argc == 3 ? popString() : "";
              pushString(value instanceof String ? (String)value : str);
              continue;
            }
            case 30: {
              Object value = bagGet(popString(), popInt());
              int fallback = argc == 3 ? popInt() : 0;
              pushInt(value instanceof Integer ? ((Integer)value).intValue() : fallback);
              continue;
            }
            case 31: {
              Object value = bagGet(popString(), popInt());
              boolean fallback = argc == 3 ? popBool() : false;
              pushBool(value == TRUE_TOKEN ? true : value == FALSE_TOKEN ? false : fallback);
              continue;
            }
            case 32:
              pushBool(bagStore(popString()));
              continue;
            case 33:
              pushBool(bagClear(popString(), popInt()));
              continue;
            case 34:
              pushBool(bagRemove(popString()));
              continue;
            case 35:
              pushBool(bagDelete(popString()));
              continue;
            case 36:
              pushBool(platform.supportsFeature(popInt()));
              continue;
            case 37:
              pushInt(currentDay());
              continue;
            case 74: {
              int type = popInt();
              // Gives the current event's lastValue only for type 0 or 1, otherwise the empty
              // string.
              pushString(lastValue != null && (type == 0 || type == 1) ? (String)lastValue : "");
              continue;
            }
            case 76: {
              String text = popString();
              int first = popInt();
              int second = popInt();
              int third = popInt();
              int fourth = popInt();
              pushInt(platform.textHeight(text, first, fourth, third, second));
              continue;
            }
            case 81:
              // The string is popped before the index.
              pushInt(popString().charAt(popInt()));
              continue;
            case 84: {
              String s = popString();
              boolean b = false;
              // True only for the name that getHandler maps to MorphyHandler.
              if (s != null && s.equals("Morphy")) {
                b = true;
              }
              pushBool(b);
              continue;
            }
            default: {
              // unknown function: drop its arguments and push a default result
              for (int i = argc; --i >= 0; ) {
                dropInt();
              }
              switch (subop) {
                case 0:
                  pushInt(0);
                  continue OP_LOOP;
                case 1:
                  pushString("");
                  continue OP_LOOP;
                case 2:
                  pushBool(false);
                  continue OP_LOOP;
                case 7:
                  continue OP_LOOP;
                // Any other subop leaves the builtin switch and falls through to the handler call
                // below.
                default:
                  break OPS;
              }
            }
          }
        }
        case 0xc8:
        case 0xd8:
          break;
        default:
          throw new RuntimeException();
      }
      // protocol handler call: command, argument and the handler name index
      int command;
      int arg;
      int nameIndex;
      // Stack-form opcodes such as 0xd8 pop the command, the arg and the name index; inline forms
      // read three unsigned bytes.
      if ((op & 0x10) != 0) {
        command = popInt();
        arg = popInt();
        nameIndex = popInt();
      } else {
        command = code[off++] & 0xff;
        arg = code[off++] & 0xff;
        nameIndex = code[off++] & 0xff;
      }
      ProtocolHandler handler = getHandler(module.getString(nameIndex));
      if (handler == null) {
        // A name that getHandler can't resolve throws, and the error reaches runEvent.
        throw new RuntimeException();
      }
      handler.handle(command, arg, this);
    }
    target.resetVariables();
    return this;
  }

  private ProtocolHandler getHandler(String name) {
    // Only two names produce a handler. Others return null and are not cached, so each later
    // lookup tries again.
    ProtocolHandler value = (ProtocolHandler)codecCache.get(name);
    if (value == null) {
      if (name.equals("Morphy")) {
        value = new MorphyHandler();
      }
      if (name.equals("SpriteV01")) {
        value = new SpriteLayer();
      }
      if (value != null) {
        codecCache.put(name, value);
      }
    }
    return value;
  }

  private void shutdownCodecs() {
    for (Enumeration e = codecCache.elements(); e.hasMoreElements(); ) {
      ProtocolHandler value = (ProtocolHandler)e.nextElement();
      value.onReset();
    }
  }

  public void loadBundle(String page, int type, ProtocolHandler api, Vector items) {
    Batch batch = new Batch();
    // The extension event looks up its graphic by this joined key in findGraphic.
    batch.key = ProtocolHandler.joinKey(page, type);
    batch.handler = api;
    batch.args = items;
    schedule(new Event(Event.EXTENSION_EVENT, batch, 0));
  }

  // Extension call queued by loadBundle
  final class Batch {
    public String key;
    public ProtocolHandler handler;
    public Vector args;
  }

  private BoardSession swapSession(ListVariable list) {
    BoardSession old = list.head;
    // find picks the session that should now be current. If it is the one already active, null is
    // returned so the caller doesn't rerun its handler. The old session is deactivated before the
    // new one is activated.
    BoardSession active = list.find();
    if (old == active) {
      return null;
    }
    list.head = active;
    if (old != null) {
      old.deactivate(this, 0, 0, 65535, 65535);
    }
    if (active != null) {
      active.activate(this, 0, 0, 65535, 65535);
    }
    return active;
  }

  private boolean activate(UiModule module) {
    UiModule parent = module.parent;
    // A top-level module replaces currentModule, deactivating it with finished set so its sessions
    // stay registered in their contexts. A child replaces any sibling under the same key, but only
    // once its parent is ready.
    if (parent == null) {
      if (currentModule != null) {
        deactivateModule(currentModule, true);
        if (!module.loaded) {
          backStack.addElement(currentModule.name);
        }
      }
      currentModule = module;
    } else if (parent.ready) {
      deactivate(parent, module.key);
      parent.addChild(module);
    } else {
      return false;
    }
    BoardSession[] arr = module.nodes;
    if (arr != null) {
      for (int i = arr.length; --i >= 0; ) {
        BoardSession sess = arr[i];
        sess.context.add(sess);
      }
    }
    module.ready = true;

    // Keeps ascending flags order and places the module after existing entries with equal flags.
    // With flags [1,3,3,5] and a new 3, the scan stops at index 2 and inserts at 3.
    int index = modules.size();
    while (--index >= 0 && (module.flags < ((UiModule)modules.elementAt(index)).flags)) {
    }
    modules.insertElementAt(module, ++index);
    return true;
  }

  private void deactivate(UiModule target, String key) {
    UiModule child = target.removeChild(key);
    if (child != null) {
      deactivateModule(child, false);
    }
  }

  private void deactivateModule(UiModule module, boolean finished) {
    // Children are deactivated before their parent. Only a finished module keeps its sessions in
    // their contexts.
    for (Enumeration e = module.getChildren(); e.hasMoreElements(); ) {
      deactivateModule((UiModule)e.nextElement(), finished);
    }
    BoardSession[] arr = module.nodes;
    if (arr != null) {
      for (int i = 0; i < arr.length; i++) {
        BoardSession sess = arr[i];
        if (!finished) {
          sess.context.remove(sess);
        }
        if (sess.active) {
          sess.deactivate(this, 0, 0, 65535, 65535);
        }
      }
    }
    modules.removeElement(module);
    module.ready = false;
  }

  private void backOne() {
    int index = backStack.size() - 1;
    if (index >= 0) {
      String url = (String)backStack.elementAt(index);
      backStack.removeElementAt(index);
      // Reopened as loaded, so returning to it doesn't push anything back onto the stack; an empty
      // stack finishes the app.
      UiModule module = new UiModule(url);
      module.loaded = true;
      openResource(url, module);
    } else {
      finish();
    }
  }

  public Counter openResource(String url, Object param) {
    return acquire(url, true, param);
  }

  public void closeResource(Counter resource, Object param) {
    if (param != null) {
      removeWaiter(resource, param);
    }
    boolean flag = false;
    if ((param instanceof InputWidget)) {
      flag = true;
    }
    // Widget references are counted separately through flag. At zero, a widget's resource is
    // removed and any fetch not yet taken is dequeued, while other resources move to the head of
    // resourceOrder and the list is trimmed.
    if (resource.decrement(flag) == 0) {
      String url = resource.name;
      if (flag) {
        dequeueMessage(url, resource);
      }
      // Acts only while the table still maps the url to this Counter, so a Counter that was
      // dropped or replaced leaves the new entry alone.
      if (resourceTable.get(url) == resource) {
        if (flag) {
          resourceTable.remove(url);
        } else {
          resourceOrder.insertElementAt(url, 0);
          trimResources(resourceFloor);
        }
      }
    }
  }

  private Counter acquire(String url, boolean persist, Object param) {
    boolean flag = false;
    if ((param instanceof InputWidget)) {
      flag = true;
    }
    Counter resource;
    Object value = null;
    if ((resource = (Counter)resourceTable.get(url)) != null) {
      // When increment returns 0 for an existing entry, its url is taken off the unreferenced
      // list.
      if (persist && resource.increment(flag) == 0) {
        resourceOrder.removeElement(url);
      }
    } else {
      resource = new Counter(url);
      resourceTable.put(url, resource);
      if (persist) {
        resource.increment(flag);
      } else {
        // A new resource that is not persisted starts as unreferenced and may be trimmed before
        // anyone asks for it.
        resourceOrder.insertElementAt(url, 0);
        trimResources(resourceFloor);
      }
      enqueueMessage(url, resource);
    }
    if (param != null) {
      value = resource.value;
      // With a value already present the caller is served at once; otherwise param waits until
      // notifyWaiters runs.
      if (value != null) {
        if (flag) {
          // 10: loaded, 11: failed
          postEvent((value != SENTINEL) ? 10
            : 11, param);
        } else {
          // Releases the reference taken above, as notifyWaiters does for a module.
          closeResource(resource, param);
          if (value != SENTINEL) {
            decodeModule((UiModule)param, (byte[])value);
          }
        }
      } else {
        addWaiter(resource, param);
      }
    }
    return resource;
  }

  private void enqueueMessage(String url, Object resource) {
    synchronized (messageQueue) {
      // The url and its store are appended under one lock, so run always sees them as a pair.
      messageQueue.addElement(url);
      messageQueue.addElement(resource);
      messageQueue.notifyAll();
    }
  }

  private void dequeueMessage(String url, Object resource) {
    synchronized (messageQueue) {
      // Searches from the end for the Counter and removes it together with the url before it; a
      // fetch that run has already taken is not affected.
      int index = messageQueue.lastIndexOf(resource);
      if (index != -1) {
        messageQueue.removeElementAt(index);
        messageQueue.removeElementAt(index - 1);
      }
    }
  }

  private void addWaiter(Counter resource, Object param) {
    Vector pending = (Vector)resourceWaiters.get(resource);
    if (pending == null) {
      pending = new Vector(1);
      resourceWaiters.put(resource, pending);
    }
    pending.addElement(param);
  }

  private void removeWaiter(Counter resource, Object param) {
    Vector pending = (Vector)resourceWaiters.get(resource);
    if (pending != null) {
      pending.removeElement(param);
      if (pending.size() == 0) {
        resourceWaiters.remove(resource);
      }
    }
  }

  private void notifyWaiters(Counter resource) {
    // Removing the entry before the loop means each waiter is served once. Modules release their
    // reference before they are decoded.
    Vector pending = (Vector)resourceWaiters.remove(resource);
    if (pending != null) {
      Object data = resource.value;
      for (int i = 0, cnt = pending.size(); i < cnt; i++) {
        Object param = pending.elementAt(i);
        if (param instanceof UiModule) {
          UiModule module = (UiModule)param;
          closeResource(resource, module);
          if (data != SENTINEL) {
            decodeModule(module, (byte[])data);
          }
        } else {
          // 10: loaded, 11: failed
          postEvent((data != SENTINEL) ? 10
            : 11, param);
        }
      }
    }
  }

  private void decodeModule(UiModule module, byte[] data) {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    try {
      UiModule.load(module, dis);
      // On an IOException the module is not entered; only a message is printed.
      enter(module);
    } catch (IOException e) {
      System.err.println("decodeApp Fail: " + e);
    }
  }

  private void clearResources() {
    resourceTable.clear();
    trimResources(0);
  }

  private void dropResource(String url) {
    // With the entry gone, the next acquire creates a new Counter and fetches again.
    resourceTable.remove(url);
    resourceOrder.removeElement(url);
  }

  private void collect() {
    trimResources(0);
  }

  private void trimResources(int floor) {
    // Removes from the tail, oldest first, down to floor entries; with 5 entries and floor 3,
    // indices 4 and 3 go.
    for (int i = resourceOrder.size(); --i >= floor; ) {
      Object key = resourceOrder.elementAt(i);
      resourceTable.remove(key);
      resourceOrder.removeElementAt(i);
    }
  }

  public void drainEvents() {
    // nextEvent returns null only after stop or an interrupt, so this loop runs for the life of
    // the app.
    for (Event event; (event = nextEvent()) != null;) {
      runEvent(event);
    }
  }

  private void schedule(Event event) {
    scheduleAt(event, 0);
  }

  private void scheduleAt(Event event, int delay) {
    Event head = queueHead;
    Event after, cursor;
    synchronized (head) {
      // While running, times are offsets from startTime. While suspended only the delay is stored,
      // matching the remaining delays suspendTimers leaves. For example, 1000 ms elapsed plus a
      // 250 ms delay gives 1250.
      int offset = (state == 1)
        ? millisSinceDay(0) - startTime
        : 0;
      event.time = offset + delay;
      // Placed after every event with an equal or earlier time, so events due at the same time run
      // in FIFO order.
      for (after = head, cursor = after.next; cursor != head && cursor.time <=
        event.time; after = cursor, cursor = cursor.next) {
      }
      event.next = after.next;
      after.next = event;
      // A wake-up is needed only when the new event becomes the head, since nextEvent's timed wait
      // is based on the head.
      if ((after == head)) {
        head.notifyAll();
      }
    }
  }

  private Event nextEvent() {
    Event head = queueHead;
    synchronized (head) {
      try {
        for (;;) {
          if (state == 3) {
            break;
          }
          // Waits indefinitely while suspended or empty. An event due within 1 ms is treated as
          // due; otherwise the wait lasts until the head is due or something new arrives.
          if ((state == 2) || (head.next == head)) {
            head.wait();
            continue;
          }
          Event next = head.next;
          int offset = millisSinceDay(0) - startTime;
          int delay = next.time - offset;
          if (delay <= 1) {
            head.next = next.next;
            next.next = null;
            return next;
          }
          head.wait(delay);
        }
      } catch (InterruptedException e) {}
      return null;
    }
  }

  private void suspendTimers() {
    Event head = queueHead;
    synchronized (head) {
      if ((state == 1)) {
        state = 2;
        // Turns due times into remaining delays: an event at 1250, suspended at 1000 elapsed,
        // keeps 250. resumeTimers then resets startTime, so it fires 250 ms after resuming.
        int offset = millisSinceDay(0) - startTime;
        for (Event event = head.next; event != head; event = event.next) {
          event.time -= offset;
        }
        head.notifyAll();
      }
    }
  }

  private void resumeTimers() {
    Event head = queueHead;
    synchronized (head) {
      if ((state == 2)) {
        startTime = millisSinceDay(0);
        state = 1;
        head.notifyAll();
      }
    }
  }

  private void markStopped() {
    Event head = queueHead;
    synchronized (head) {
      state = 3;
      head.notifyAll();
    }
  }

  public void pushInt(int v) {
    if (intTop == intStack.length) {
      // Grows by half plus one, so 10 slots become 16.
      int[] values = new int[intTop * 3 / 2 + 1];
      System.arraycopy(intStack, 0, values, 0, intTop);
      intStack = values;
    }
    intStack[intTop++] = v;
    push(INT_MARK);
  }

  public int popInt() {
    int v = 0;
    // Throws unless the top value is an int marker.
    if (pop() == INT_MARK) {
      v = intStack[--intTop];
    } else {
      throw new RuntimeException();
    }
    return v;
  }

  public void pushString(String value) {
    push(value);
  }

  public String popString() {
    return (String)pop();
  }

  public void pushCodec(ProtocolHandler value) {
    push(value);
  }

  public ProtocolHandler popCodec() {
    return (ProtocolHandler)pop();
  }

  public void pushBool(boolean value) {
    push(value ? TRUE_TOKEN : FALSE_TOKEN);
  }

  public boolean popBool() {
    int v = 0;
    // Any value other than TRUE_TOKEN, including null, reads as false.
    if (pop() == TRUE_TOKEN) {
      v = 1;
    }
    return v > 0;
  }

  private void push(Object value) {
    if (valueTop == valueStack.length) {
      Object[] values = new Object[valueTop * 3 / 2 + 1];
      System.arraycopy(valueStack, 0, values, 0, valueTop);
      valueStack = values;
    }
    valueStack[valueTop++] = value;
  }

  private Object pop() {
    Object value = valueStack[--valueTop];
    // The emptied slot is cleared so the popped object isn't kept alive.
    valueStack[valueTop] = null;
    return value;
  }

  private void clearStacks() {
    for (int i = valueTop; --i >= 0; ) {
      valueStack[i] = null;
    }
    valueTop = 0;
    intTop = 0;
  }

  private void dropInt() {
    // Pops a value of any type, moving the int stack only when the value was an int.
    if (pop() == INT_MARK) {
      --intTop;
    }
  }

  // Drops one value per set bit of mask
  public void popBits(int mask) {
    while (mask != 0) {
      dropInt();
      // Clearing the lowest set bit counts the bits: mask 0b1011 drops three values.
      mask &= (mask - 1);
    }
  }

  // Park-Miller minimal standard generator step (Schrage's method)
  private static int nextRandom(int base) {
    int result;
    // A seed of 0 is replaced by 1. Seed 1 gives 16807, and seed 127773 gives -2836 +
    // Integer.MAX_VALUE = 2147480811.
    if (base == 0)
      base = 1;
    int loCount = base % 127773;
    int hiCount = base / 127773;
    result = (16807 * loCount) - (2836 * hiCount);
    if (result < 0)
      result += Integer.MAX_VALUE;
    return result;
  }

  public static String resolveUrl(String base, String url) {
    // An empty url gives back the base, and any url containing ':' is already absolute.
    if (url == null || url.length() == 0) {
      return base;
    }
    if ((url.indexOf(':') != -1)) {
      return url;
    }

    StringBuffer sb = new StringBuffer(base);
    boolean toRelative = url.charAt(0) != '/';
    if (base.startsWith("uiepk:")) {
      int start = "uiepk:".length();
      int end = base.indexOf('@', start);

      if ((toRelative)) {
        int last = base.lastIndexOf('/', end);
        if (last >= 0) {
          start = last + 1;
        }
      }
      sb.delete(start, end);
      sb.insert(start, url);
    } else {
      if ((endsWithSegment(base, "uiepk", '?'))) {
        sb.insert(0, '@').insert(0, url).insert(0, "uiepk:");
      } else {
        int hidx = base.indexOf(':') + 1;
        if (hidx > 0 && base.startsWith("//", hidx)) {
          hidx += 2;
        }
        if ((toRelative)) {
          int last = base.lastIndexOf('/');
          if (last >= hidx) {
            sb.setLength(last);
          }
          sb.append('/');
        } else {
          int slash = base.indexOf('/', hidx);
          if ((slash != -1)) {
            sb.setLength(slash);
          }
        }
        sb.append(url);
      }
    }
    return sb.toString();
  }

  public static boolean matchesHost(String url, String host) {
    boolean b = false;
    if (url.startsWith("uiepk:")) {
      // For a uiepk url the host is checked on the part before '@', otherwise on the part before
      // '?'.
      b = endsWithSegment(url, host, '@');
    } else {
      b = endsWithSegment(url, host, '?');
    }
    return b;
  }

  // True when the part before the last stopAt ends with '.' and host, ignoring case.
  public static boolean endsWithSegment(
    String url, String host, char stopAt) {
    boolean result = false;
    int at = url.lastIndexOf(stopAt);
    if (at == -1) {
      at = url.length();
    }
    int start = at - host.length();

    if (start > 0 && url.charAt(start - 1) == '.') {
      if (url.regionMatches(true, start, host, 0, host.length())) {
        result = true;
      }
    }
    return result;
  }

  public static String extractPath(String url) {
    int idx = url.indexOf(':') + 1;
    if (idx == 0) {
      return url;
    } else if (!(url.startsWith("http"))) {
      return null;
    }

    if (url.startsWith("//", idx)) {
      idx += 2;
    }
    idx = url.indexOf('/', idx);
    if (idx == -1) {
      return null;
    }
    int end = url.indexOf('?', idx);
    if (end == -1)
      end = url.length();
    return url.substring(idx, end);
  }

  public static byte[] readAll(InputStream is) throws IOException {
    byte[] block = new byte[0x80];
    int read;
    ByteArrayOutputStream bos = new ByteArrayOutputStream(0x200);
    // Reads in 128-byte blocks and stops when read returns 0 or less.
    while ((read = is.read(block)) > 0) {
      bos.write(block, 0, read);
    }
    return bos.toByteArray();
  }

  public void run() {
    for (;;) {
      String url;
      Object store;
      try {
        synchronized (messageQueue) {
          // Waits until there is work or the VM has stopped; the stop wake-up comes from
          // wakeWaiters.
          for (; state != 3 && messageQueue.isEmpty(); ) {
            messageQueue.wait();
          }
          if (state == 3) {
            return;
          }
          url = (String)messageQueue.elementAt(0);
          messageQueue.removeElementAt(0);
          store = messageQueue.elementAt(0);
          messageQueue.removeElementAt(0);
        }
      } catch (InterruptedException e) {
        return;
      }
      try {
        if ((store == GET_MARK)) {
          platform.removeCached(url);
          continue;
        }
        System.err.println("\nGET " + url);
        // codes: 1 failed, 2 started, 3 loaded
        postObject(2, url);
        collectIfLow(false);
        Object data = null;
        try {
          data = decodeBytes(url, loadBytes(url));
          postObject(3, url);
        } finally {
          // The finally always posts a RESOURCE event, using SENTINEL when decoding produced
          // nothing, so waiters are never left hanging after a failed fetch.
          postResource((Counter)store, (data != null) ? data : SENTINEL);
        }
      } catch (IOException e) {
        System.err.println("Read Fail: " + e);
        postObject(1, url);
      } catch (Throwable t) {
        reportError("Read Error", t);
        postObject(1, url);
      }
    }
  }

  private void wakeWaiters() {
    // Wakes the loader so it sees state 3 and returns.
    synchronized (messageQueue) {
      messageQueue.notifyAll();
    }
  }

  private byte[] loadBytes(String url) throws Exception {
    String subKey = null;
    if (url.startsWith("uiepk:")) {
      int offset = "uiepk:".length();
      int at = url.indexOf('@', offset);
      subKey = url.substring(offset, at);
      url = url.substring(at + 1);
    }
    boolean flag = false;
    if ((endsWithSegment(url, "uiepk", '?'))) {
      flag = true;
    }

    String path = extractPath(url);
    if (path != null) {
      // A classpath resource at the url's path is returned before the platform cache or the
      // network is tried.
      InputStream is = getClass().getResourceAsStream(path);
      if (is != null) {
        try {
          return readAll(is);
        } finally {
          is.close();
        }
      }
    }
    byte[] bytes = platform.getCached(url);
    if (bytes == null) {
      bytes = platform.fetchBytes(url);
      // Fetched bytes are cached unless the url contains "_nocache".
      if (url.indexOf("_nocache") == -1) {
        platform.putCached(url, bytes);
      }
    }
    if (flag) {
      bytes = UiModule.extractEntry(new DataInputStream(new ByteArrayInputStream(bytes)), subKey);
    }
    return bytes;
  }

  private Object decodeBytes(String url, byte[] bytes) throws Exception {
    Object value;
    // Data starting with the characters u, j, b, c is kept as raw bytes for decodeModule; anything
    // else is turned into an image object.
    if (bytes.length >= 4
      && bytes[0] == 'u')
      if ((bytes[1] == 'j')
        && (bytes[2] == 'b')
        && (bytes[3] == 'c')) {
        value = bytes;
        return value;
      }
    value = platform.createImageObject(url, bytes);
    return value;
  }

  public boolean loadBag(String url) {
    try {
      // Replaces any bag in memory under this url. If readResource returns null, deserializeBag
      // gives an empty bag.
      bags.put(url, deserializeBag(platform.readResource(url)));
      return true;
    } catch (Exception e) {
      reportError("bagLoad " + url, e);
    }
    return false;
  }

  private Object bagGet(String url, int tag) {
    Vector bag = (Vector)bags.get(url);
    // A missing bag or an index out of range gives null, and the builtins then use their fallback.
    if (!((bag == null)) && tag >= 0
      && tag < bag.size()) {
      return bag.elementAt(tag);
    }
    return null;
  }

  public boolean bagSet(String url, int tag, Object value) {
    Vector bag = (Vector)bags.get(url);
    if ((bag != null)
        && tag >= 0) {
      if (tag >= bag.size()) {
        // Grows the bag with null slots: setting tag 4 on a bag of size 2 makes its size 5.
        bag.setSize(tag + 1);
      }
      bag.setElementAt(value, tag);
      return true;
    }
    return false;
  }

  private boolean bagClear(String url, int type) {
    Vector bag = (Vector)bags.get(url);
    if ((bag != null)
        && type >= 0) {
      // An index past the end is already empty, so the call still returns true.
      if (type < bag.size()) {
        bag.setElementAt(null, type);
      }
      return true;
    }
    return false;
  }

  public boolean bagStore(String url) {
    Vector bag = (Vector)bags.get(url);
    if ((bag != null)) {
      try {
        byte[] data = serializeBag(bag);
        platform.writeResource(url, data);
        return true;
      } catch (Exception e) {
        reportError("bagStore " + url, e);
      }
    }
    return false;
  }

  public boolean bagRemove(String url) {
    try {
      // Drops the copy in memory first, then the stored one.
      bagDelete(url);
      platform.deleteResource(url);
      return true;
    } catch (Exception e) {
      reportError("bagRemove " + url, e);
    }
    return false;
  }

  public boolean bagDelete(String url) {
    bags.remove(url);
    return true;
  }

  private static byte[] serializeBag(Vector bag) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bos);
    // The same header int is checked when reading; the entry count is written as a short.
    out.writeInt(0x06424147);
    int cnt = bag.size();
    out.writeShort(cnt);
    for (int i = 0; i < cnt; i++) {
      Object key = bag.elementAt(i);
      if (key == null) {
        out.write('N');
      } else {
        if (key == FALSE_TOKEN) {
          out.write('F');
        } else {
          if (key == TRUE_TOKEN) {
            out.write('T');
          } else {
            if ((key instanceof Integer)) {
              int tag = ((Integer)key).intValue();
              // Ints 0..63 are written as one untagged byte, below every tag letter: 5 becomes
              // 0x05, while 64 or -1 become 'I' followed by four bytes.
              if ((tag & ~0x3f) != 0) {
                out.write('I');
                out.writeInt(tag);
              } else {
                out.write(tag);
              }
            } else {
              out.write('S');
              out.writeUTF((String)key);
            }
          }
        }
      }
    }
    return bos.toByteArray();
  }

  private static Vector deserializeBag(byte[] data) throws IOException {
    Vector bag = new Vector();
    if (data != null) {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      if (in.readInt() == 0x06424147) {
        int count = in.readShort();
        bag.setSize(count);
        for (int i = 0; i < count; i++) {
          Object value = null;
          int type = in.readUnsignedByte();
          // Bytes below 0x40 are inline ints. 'N' and any unknown tag leave the slot null, and a
          // header mismatch gives an empty bag.
          if ((type & ~0x3f) != 0) {
            switch (type) {
              case 'T':
                value = TRUE_TOKEN;
                break;
              case 'F':
                value = FALSE_TOKEN;
                break;
              case 'S':
                value = in.readUTF();
                break;
              case 'I':
                value = new Integer(in.readInt());
                break;
            }
          } else {
            value = new Integer(type);
          }
          bag.setElementAt(value, i);
        }
      }
    }
    return bag;
  }

  public int getDefaultFontSize() {
    return platform.defaultFontSize;
  }
}
