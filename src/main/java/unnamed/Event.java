/*
 * Carries one queued event: type picks how it is handled, payload and arg carry its data, and time
 * and next are filled in by whoever queues it, giving a due time and a link to the next node in a
 * circular list.
 */
package unnamed;

public final class Event {
  public static final int CODE_EVENT = 3;
  public static final int STRING_EVENT = 4;
  public static final int RANGE_EVENT = 5;
  public static final int OBJECT_EVENT = 6;
  public static final int KEY_UP_EVENT = 13;
  public static final int KEY_DOWN_EVENT = 12;
  public static final int EXTENSION_EVENT = 11;
  public static final int BACK_PAGE = 7;
  public static final int CALLBACK_EVENT = 1;
  public static final int RESOURCE = 8;
  public static final int REFRESH = 9;
  public static final int FINISH = 10;
  public static final int NEW_SCRIPT = 0;

  public final int type;
  public final Object payload;
  public final int arg;
  public int time;
  public Event next;

  public Event(int type, Object payload, int arg) {
    this.type = type;
    this.payload = payload;
    this.arg = arg;
  }
}
