package unnamed;

/**
 * A run of frames from one sprite sheet: startFrame to endFrame inclusive, delay ms per frame,
 * played repeats more times; loop hands over to the next sequence instead of being removed.
 */
public class Sequence {
  public SpriteSheet sheet;
  public final int startFrame;
  public final int endFrame;
  public final int delay;
  public final int repeats;
  public final boolean loop;

  public Sequence(SpriteSheet sheet, int startFrame, int extent, int interval, int repeats, boolean looping) {
    this.sheet = sheet;
    this.startFrame = startFrame;
    // extent counts frames, so startFrame 4 with extent 3 gives endFrame 6, and extent 0 leaves
    // endFrame one below startFrame.
    this.endFrame = startFrame + extent - 1;
    this.delay = interval;
    this.repeats = repeats;
    this.loop = looping;
  }
}
