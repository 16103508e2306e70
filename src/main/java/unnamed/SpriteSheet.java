/*
 * Holds an indexed list of Frame cells. Frame indices are positions in the vector, so removing a
 * frame shifts every later index down by one.
 */
package unnamed;

import java.util.Vector;

public class SpriteSheet extends ProtocolHandler
{
  public Vector frames = new Vector();

  public void handle(int protocolId, int resourceId, ScriptVm victim)
  {
    // Any call to this handler throws.
    throw new RuntimeException();
  }

  public void clear() {
    this.frames.removeAllElements();
  }

  public int addFrame(String imageName, int fx, int fy, int fw, int fh, int offY)
  {
    Frame sf = new Frame(imageName, fx, fy, fw, fh, offY);

    if (sf != null) {
      this.frames.addElement(sf);
      // The new frame's index is its position at the end of the list.
      return (this.frames.size() - 1);
    }
    return -1;
  }

  public void removeFrame(int frameIndex)
  {
    if ((this.frames != null) && (frameIndex >= 0) && (frameIndex < this.frames.size()))
      this.frames.removeElementAt(frameIndex);
  }

  public Frame getFrame(int frameIndex)
  {
    if ((frameIndex >= 0) && (frameIndex < this.frames.size())) {
      return ((Frame)this.frames.elementAt(frameIndex));
    }

    return null;
  }
}
