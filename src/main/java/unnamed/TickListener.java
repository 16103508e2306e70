package unnamed;

/**
 * Called by CallbackScheduler: stepFrame when an alarm (frame timer) fires, tick when a ticker
 * (tween timer) fires.
 */
public interface TickListener {
  void stepFrame();

  void tick();
}
