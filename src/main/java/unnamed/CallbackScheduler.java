/*
 * Keeps one entry per listener, each with an optional repeating alarm and an optional repeating
 * ticker, and counts their remaining time down as tick is called, either directly or once per
 * Timer run with a step of 1. Scheduling a listener that already has an entry reuses that entry,
 * and the entry is removed only once both its alarm and its ticker are cancelled. All access to
 * the entry list is synchronized on it, and the listener callbacks run while that lock is held.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class CallbackScheduler extends TimerTask {
  private Vector callbacks=new Vector();
  private boolean cancelled=false;
  private boolean paused=false;
  private Timer timer=null;
  private int tickInterval=0x64;
  // Alarm and ticker state kept for one listener
  private class CallbackEntry {
    public boolean alarmActive=false;
    public int alarmDelay=0;
    public int alarmRemaining=0;
    public int tickerInterval=0;
    public int tickerRemaining=0;
    public boolean tickerActive=false;
    public TickListener listener=null;
  }
  /**
   * Returns true only when a new entry is made; for a listener already present it restarts the
   * alarm with the new delay, keeps any ticker, and returns false. Listeners are matched by
   * identity.
   */
  public boolean scheduleAlarm(TickListener listener,int delay) {
    if(listener==null) return false;
    synchronized(callbacks) {
      for(int k=(0);k<callbacks.size();k++) {
        CallbackEntry slot=(CallbackEntry)callbacks.elementAt(k);
        if((slot.listener==listener)) {
          slot.alarmDelay=delay;
          slot.alarmRemaining=slot.alarmDelay;
          slot.alarmActive=true;
          return false;
        }
      }
      CallbackEntry entry=new CallbackEntry();
      entry.alarmDelay=delay;
      entry.alarmRemaining=entry.alarmDelay;
      entry.alarmActive=true;
      entry.listener=listener;
      callbacks.addElement(entry);
      return true;
    }
  }
  /**
   * Clears only the alarm; the entry stays while its ticker is active, so a ticker-only listener
   * keeps ticking.
   */
  public void cancelAlarm(TickListener listener) {
    if(listener==null) return ;
    synchronized(callbacks) {
      for(int k=(0);k<callbacks.size();k++) {
        CallbackEntry entry=(CallbackEntry)callbacks.elementAt(k);
        if((entry.listener==listener)) {
          entry.alarmActive=false;
          if((entry.tickerActive==false)) {
            callbacks.removeElementAt(k);
            return ;
          }
        }
      }
    }
  }
  public void cancelTicker(TickListener listener) {
    if(listener==null) return ;
    synchronized(callbacks) {
      for(int k=(0);k<callbacks.size();k++) {
        CallbackEntry entry=(CallbackEntry)callbacks.elementAt(k);
        if((entry.listener==listener)) {
          entry.tickerActive=false;
          if((entry.alarmActive==false)) {
            callbacks.removeElementAt(k);
            return ;
          }
        }
      }
    }
  }
  /**
   * Each Timer run advances time by exactly 1, however often the Timer fires.
   */
  public void run() {
    if((cancelled==false)) { tick(0x1); }
    else { this.cancel(); }
  }
  /**
   * Both countdowns reset to the full period after firing, so overshoot is dropped: with a delay
   * of 100 and steps of 30, remaining goes 70, 40, 10, -20, fires stepFrame on the fourth step,
   * and restarts at 100.
   */
  public void tick(int millis) {
    if((cancelled==false)) {
      synchronized(callbacks) {
        // A callback may cancel entries, which removes them, so the entries are walked in a copy.
        Object[] entries=new Object[callbacks.size()];
        callbacks.copyInto(entries);
        for(int i=(0);i<entries.length;i++) {
          CallbackEntry entry=(CallbackEntry)entries[i];
          if((entry.alarmActive==true)) {
            entry.alarmRemaining-=millis;
            if((entry.alarmRemaining <= 0)) {
              entry.listener.stepFrame();
              entry.alarmRemaining=entry.alarmDelay;
            }
          }
          if((entry.tickerActive==true)) {
            entry.tickerRemaining-=millis;
            if((entry.tickerRemaining <= 0)) {
              entry.listener.tick();
              entry.tickerRemaining=entry.tickerInterval;
            }
          }
        }
      }
    }
  }
  public boolean scheduleTicker(TickListener listener,int delay) {
    if(listener==null) return false;
    synchronized(callbacks) {
      for(int k=(0);k<callbacks.size();k++) {
        CallbackEntry slot=(CallbackEntry)callbacks.elementAt(k);
        if((slot.listener==listener)) {
          slot.tickerInterval=delay;
          slot.tickerRemaining=delay;
          slot.tickerActive=true;
          return false;
        }
      }
      CallbackEntry entry=new CallbackEntry();
      entry.tickerInterval=delay;
      entry.tickerRemaining=delay;
      entry.listener=listener;
      entry.tickerActive=true;
      callbacks.addElement(entry);
      return true;
    }
  }
}
