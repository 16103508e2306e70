/*
 * Plays a queue of frame sequences and a queue of movement tweens for one sprite on a Panel host,
 * using the scheduler reached through SpriteLayer.instance for timing. Both queues use the same
 * cursor pattern: an index of -1 means nothing runs, advancing past the end wraps to the first
 * element, and removing elements shifts the cursor so the current element keeps playing. Frame
 * changes and moves ask the host to invalidate and repaint. draw shows the current frame only
 * while the sprite is both visible and playing. compare orders sprites by z and then by bottom
 * edge.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
  implements TickListener, Orderable
{
  public int id;
  public int x;
  public int y;
  /**
   * Depth; compare checks it before the bottom edge.
   */
  public int z;
  /**
   * Sequence queue: sequenceIndex points at the current one or is -1, frameIndex is the frame in
   * that sequence's sheet, and repeatsLeft counts the wraps still allowed.
   */
  private Vector sequences;
  /**
   * Tween queue with tweenIndex as its cursor or -1; the vector also serves as the lock for the
   * tween operations.
   */
  private Vector tweens;
  private boolean playing;
  private boolean visible;
  private int frameIndex;
  private int sequenceIndex;
  private int tweenIndex;
  private int repeatsLeft;
  /**
   * Panel that is told to invalidate and repaint after moves and frame changes.
   */
  private Panel host;

  public AnimatedSprite(Panel host, int id)
  {
    this.id = id;
    this.host = host;
    this.x = 0;
    this.y = 0;
    this.z = 0;
    this.sequences = new Vector();
    this.tweens = new Vector();
    // A new sprite has no current sequence, frame or tween, so nothing is drawn until addSequence.
    this.sequenceIndex = -1;
    this.repeatsLeft = 0;
    this.frameIndex = -1;
    this.tweenIndex = -1;
    // The sprite starts visible but not playing, and draw needs both.
    this.visible = true;
    this.playing = false;
  }

  public void reset()
  {
    setPlaying(false);
    setVisible(false);
    cancelCallbacks();

    // The image is released before the sequences are cleared, because after clearing
    // getCurrentFrame returns null and the image could no longer be reached.
    Frame currFrame = getCurrentFrame();

    if (currFrame != null)
      currFrame.releaseImage();

    if (this.sequences != null)
    {
      clearSequences();
      this.sequences.removeAllElements();
    }

    if (this.tweens != null)
    {
      clearTweens();
      this.tweens.removeAllElements();
    }
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;

    // Showing the sprite loads the current frame's image, but hiding it does not release that
    // image.
    if (this.visible == true)
    {
      Frame currFrame = getCurrentFrame();

      if (currFrame != null)
        currFrame.loadImage();
    }
  }

  public void setPlaying(boolean playing)
  {
    this.playing = playing;

    if (this.host != null)
      this.host.requestRepaint();
  }

  public void setPosition(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;

    if (this.host != null)
    {
      this.host.invalidate();
      this.host.requestRepaint();
    }
  }

  public void addSequence(Sequence aSequence)
  {
    this.sequences.addElement(aSequence);

    // Only a sequence added to an empty queue starts play: cursor 0, its start frame and repeat
    // count, and an alarm after its delay. Later sequences wait their turn.
    if (this.sequenceIndex == -1)
    {
      this.sequenceIndex = 0;
      this.frameIndex = aSequence.startFrame;
      this.repeatsLeft = aSequence.repeats;

      SpriteLayer.instance.scheduler.scheduleAlarm(this, aSequence.delay);

      this.host.invalidate();
      this.host.requestRepaint();
    }
  }

  public void removeSequence(Sequence aSequence)
  {
    if (aSequence == null)
      return;

    if (this.sequences != null)
    {
      int removeSeqIndex = this.sequences.indexOf(aSequence);

      if (removeSeqIndex < 0)
        return;

      // With a valid cursor, the current sequence keeps playing unless it is the one removed.
      if ((this.sequenceIndex >= 0) && (this.sequenceIndex < this.sequences.size()))
      {
        Sequence currSeq = (Sequence)this.sequences.elementAt(this.sequenceIndex);

        if (currSeq != null)
        {
          this.sequences.removeElement(aSequence);

          if (removeSeqIndex < this.sequenceIndex)
          {
            if (this.sequences.size() > 0)
            {
              // An earlier element was removed, so the current one moved down by one. For example,
              // with [A,B,C] playing C at index 2, removing A leaves C at index 1.
              this.sequenceIndex -= 1;
            }
            else
            {
              this.sequenceIndex = -1;
              cancelAlarm();
            }
          }
          // Removing the current sequence starts the one that takes its place.
          else if (removeSeqIndex == this.sequenceIndex)
          {
            // Example: with [A,B,C] playing C, removing C sets the cursor to 1. nextSequence moves
            // it to 2, which equals the new size, so it wraps to 0 and A starts.
            this.sequenceIndex -= 1;
            nextSequence();
          }

          if (this.sequenceIndex >= this.sequences.size())
          {
            nextSequence();
          }
        }

      }
      else
      {
        // Without a valid cursor the sequence is only dropped. A queue left empty also cancels the
        // alarm.
        this.sequences.removeElement(aSequence);

        if (this.sequences.size() > 0)
          return;

        this.sequenceIndex = -1;
        cancelAlarm();
      }
    }
  }

  /**
   * Moves to the next sequence, wrapping to the first, and restarts play from its start frame,
   * repeat count and delay, then tells SpriteLayer which sequence now shows. If the queue is
   * empty, the frame is cleared and the alarm cancelled.
   */
  private void nextSequence()
  {
    if (this.sequences == null)
      return;

    this.sequenceIndex += 1;

    if (this.sequenceIndex >= this.sequences.size())
    {
      if (this.sequences.size() > 0)
        this.sequenceIndex = 0;
      else
        this.sequenceIndex = -1;

    }

    if ((this.sequenceIndex >= 0) && (this.sequenceIndex < this.sequences.size()))
    {
      Sequence nextSeq = (Sequence)this.sequences.elementAt(this.sequenceIndex);

      if (nextSeq != null)
      {
        this.repeatsLeft = nextSeq.repeats;
        this.frameIndex = nextSeq.startFrame;

        SpriteLayer.instance.scheduler.scheduleAlarm(this, nextSeq.delay);

        if (SpriteLayer.instance != null)
          SpriteLayer.instance.onSpriteUpdate(this, nextSeq);
      }

    }
    else
    {
      this.frameIndex = -1;
      this.repeatsLeft = 0;

      SpriteLayer.instance.scheduler.cancelAlarm(this);
    }
  }

  /**
   * Cancels the frame alarm, drops every sequence and resets the cursor, frame and repeats to the
   * state of a new sprite, then asks for a repaint.
   */
  public void clearSequences()
  {
    if ((SpriteLayer.instance != null) && (SpriteLayer.instance.scheduler != null))
    {
      SpriteLayer.instance.scheduler.cancelAlarm(this);
    }

    if (this.sequences != null)
      this.sequences.removeAllElements();

    this.sequenceIndex = -1;
    this.repeatsLeft = 0;
    this.frameIndex = -1;

    if (this.host != null)
    {
      this.host.invalidate();
      this.host.requestRepaint();
    }
  }

  /**
   * Cancels the ticker and empties the tween queue; the position stays where the last step left
   * it.
   */
  public void clearTweens()
  {
    if ((SpriteLayer.instance != null) && (SpriteLayer.instance.scheduler != null))
      SpriteLayer.instance.scheduler.cancelTicker(this);

    if (this.tweens != null)
      this.tweens.removeAllElements();

    this.tweenIndex = -1;
  }

  public void addTween(int x, int y, int duration, int speed, boolean loop)
  {
    synchronized (this.tweens)
    {
      Tween newTween = new Tween(duration, speed, loop);

      if ((newTween == null) || (this.tweens == null))
        return;

      // Each queued tween starts at the previous tween's target, so the moves join into one path.
      // The first tween starts at the current position.
      if (this.tweens.size() > 0)
      {
        Tween prevTween = (Tween)this.tweens.lastElement();

        if (prevTween != null)
          newTween.start(x, y, prevTween.targetX, prevTween.targetY);
        else
          newTween.start(x, y, this.x, this.y);
      }
      else
      {
        newTween.start(x, y, this.x, this.y);
      }

      this.tweens.addElement(newTween);

      // Only a tween added to an empty queue starts the ticker, scheduled with that tween's
      // duration.
      if (this.tweenIndex == -1)
      {
        this.tweenIndex = 0;

        SpriteLayer.instance.scheduler.scheduleTicker(this, duration);
      }
    }
  }

  /**
   * Past endFrame, one repeat is used up and the index wraps into the range; e.g. start 2, end 5,
   * frame 5, offset 1: ((5 + 1 - 2) % 4) + 2 = 2.
   */
  public void advanceFrame(int offset)
  {
    if ((this.sequenceIndex < 0) || (this.sequenceIndex >= this.sequences.size()))
    {
      return;
    }

    Sequence currSeq = (Sequence)this.sequences.elementAt(this.sequenceIndex);

    if (currSeq == null)
    {
      return;
    }

    int oldFrame = this.frameIndex;

    if (this.frameIndex + offset > currSeq.endFrame)
    {
      // Each overflow past endFrame uses one repeat, so a range plays repeats + 1 times. With
      // repeats 1, the first overflow leaves 0 and wraps; the second leaves -1 and ends the
      // sequence.
      this.repeatsLeft -= 1;

      if (this.repeatsLeft >= 0)
      {
        this.frameIndex += offset - currSeq.startFrame;

        this.frameIndex %= (currSeq.endFrame - currSeq.startFrame + 1);
        this.frameIndex += currSeq.startFrame;
      }
      else if (currSeq.loop == false)
      {
        removeSequence(currSeq);
      }
      else
      {
        nextSequence();
      }

    }
    else
    {
      this.frameIndex += offset;
    }

    // A new layout and a repaint are asked for only when the shown frame changed.
    if (oldFrame != this.frameIndex)
    {
      this.host.invalidate();
      this.host.requestRepaint();
    }
  }

  /**
   * Returns the bottom edge used by compare: y plus the current frame's offsetY, or y alone when
   * no frame is current.
   */
  public int getBottom()
  {
    int result = this.y;

    Frame currFrame = getCurrentFrame();

    if (currFrame != null)
      result = this.y + currFrame.offsetY;

    return result;
  }

  /**
   * Returns null when no sequence is current, when the sequence or its sheet is null, or when
   * frameIndex lies outside the sheet's frames.
   */
  public Frame getCurrentFrame()
  {
    Frame result = null;

    if ((this.sequenceIndex < 0) || (this.sequenceIndex >= this.sequences.size()))
    {
      result = null;
    }
    else
    {
      Sequence currSeq = (Sequence)this.sequences.elementAt(this.sequenceIndex);

      if (currSeq == null)
      {
        result = null;
      }
      else
      {
        SpriteSheet currSheet = currSeq.sheet;

        if ((currSheet == null) || (this.frameIndex < 0) || (this.frameIndex >= currSheet.frames.size()))
        {
          result = null;
        }
        else
        {
          result = currSheet.getFrame(this.frameIndex);
        }
      }
    }

    return result;
  }

  public void draw(Graphics g, int offX, int offY) {
    if ((this.visible == false) || (this.playing == false))
    {
      return;
    }
    Frame currFrame = getCurrentFrame();

    // A frame whose image is not loaded (null Counter or null Image) is skipped. offX and offY
    // shift the sprite's own position.
    if (currFrame != null)
    {
      Counter imageCount = currFrame.image;

      if (imageCount != null)
      {
        Image drawImage = (Image)imageCount.get();

        if (drawImage != null)
        {
        	drawClipped(g, drawImage, 
        			x + offX, y + offY,
                    currFrame.srcX, currFrame.srcY, 
                    currFrame.width, currFrame.height);
        }
      }
    }
  }

  /**
   * stepFrame advances one frame per call and tick one tween step per call, each only while
   * playing.
   */
  public void stepFrame()
  {
    if (this.playing)
      advanceFrame(1);
  }

  public void tick()
  {
    if (this.playing)
      stepTween();
  }

  public void stepTween()
  {
    synchronized (this.tweens)
    {
      if ((this.tweenIndex != -1) && (this.tweens != null) && (this.tweens.size() > 0))
      {
        Tween nextTween = (Tween)this.tweens.elementAt(this.tweenIndex);

        if (nextTween != null)
        {
          // The sprite moves to the tween's current point before the tween is checked or advanced,
          // so each advance shows on the following call.
          setPosition(nextTween.currentX, nextTween.currentY, 
                      this.z);

          if (nextTween.isReached() == true)
          {
            // On arrival SpriteLayer receives the reached target. A non-looping tween is then
            // removed; a looping one stays while the next tween starts.
            SpriteLayer.instance.sendSpriteEvent(this, nextTween.targetX, nextTween.targetY);

            if (nextTween.loop == false)
              removeTween(nextTween);
            else
              nextTween();
          }
          else
          {
            nextTween.advance(nextTween.speed);
          }

        }

        this.host.requestRepaint();
      }
    }
  }

  public void finishTween(int targetX, int targetY)
  {
    synchronized (this.tweens)
    {
      if (this.tweens != null)
      {
        // Removes only the first tween aiming at the given target. The loop stops after one
        // removal because removing shifts later indices.
        for (int i = 0; i < this.tweens.size(); i++)
        {
          Tween currTween = (Tween)this.tweens.elementAt(i);

          if ((currTween != null) && (currTween.targetX == targetX) && (currTween.targetY == targetY))
          {
            removeTween(currTween);
            break;
          }
        }
      }
    }
  }

  public void removeTween(Tween aTween)
  {
    synchronized (this.tweens)
    {
      // Uses the same cursor bookkeeping as removeSequence, with the ticker in place of the alarm.
      int removeTwIndex = this.tweens.indexOf(aTween);

      if (removeTwIndex < 0)
        return;

      if ((this.tweenIndex >= 0) && (this.tweenIndex < this.tweens.size()))
      {
        Tween currTween = (Tween)this.tweens.elementAt(this.tweenIndex);

        if (currTween != null)
        {
          this.tweens.removeElement(aTween);

          if (removeTwIndex < this.tweenIndex)
          {
            if (this.tweens.size() > 0)
            {
              this.tweenIndex -= 1;
            }
            else
            {
              this.tweenIndex = -1;
              cancelTicker();
            }
          }
          // The tween that takes the removed current one's place runs at its own interval.
          else if ((removeTwIndex == this.tweenIndex) && (this.tweenIndex < this.tweens.size()))
          {
            SpriteLayer.instance.scheduler.scheduleTicker(this,
                ((Tween)this.tweens.elementAt(this.tweenIndex)).duration);
          }

          // If the removed tween was current and last, the cursor is past the end. nextTween wraps
          // it to 0, or to -1 with the ticker cancelled when the queue is now empty.
          if (this.tweenIndex >= this.tweens.size())
          {
            nextTween();
          }
        }

      }
      else
      {
        this.tweens.removeElement(aTween);

        if (this.tweens.size() > 0)
          return;

        this.tweenIndex = -1;
        cancelTicker();
      }
    }
  }

  /**
   * Moves to the next tween, wrapping to the first, and restarts it from the target of the tween
   * before it, or from the last tween when it wraps to 0. With a looping A to (10,0) and B to
   * (10,10), A restarts from (10,10) after B finishes.
   */
  private void nextTween()
  {
    Tween prevTween;
    synchronized (this.tweens)
    {
      this.tweenIndex += 1;

      if (this.tweenIndex >= this.tweens.size())
      {
        if (this.tweens.size() > 0)
          this.tweenIndex = 0;
        else
          this.tweenIndex = -1;

      }

      if ((this.tweenIndex >= 0) && (this.tweenIndex < this.tweens.size()))
      {
        Tween nextTween = (Tween)this.tweens.elementAt(this.tweenIndex);

        if (nextTween != null)
        {
          if (this.tweens.size() > 0)
          {
            prevTween = null;

            if (this.tweenIndex <= 0)
              prevTween = (Tween)this.tweens.lastElement();
            else
              prevTween = (Tween)this.tweens.elementAt(this.tweenIndex - 1);

            if (prevTween != null)
              nextTween.start(nextTween.targetX, nextTween.targetY, 
                              prevTween.targetX, prevTween.targetY);
            else
              nextTween.start(nextTween.targetX, nextTween.targetY, 
                              this.x, this.y);
          }
          else
          {
            nextTween.start(nextTween.targetX, nextTween.targetY, 
                            this.x, this.y);
          }

          SpriteLayer.instance.scheduler.scheduleTicker(this, nextTween.duration);
        }

      }
      else
      {
        this.tweenIndex = -1;

        SpriteLayer.instance.scheduler.cancelTicker(this);
      }
    }
  }

  /**
   * Cancels both the frame alarm and the tween ticker.
   */
  public void cancelCallbacks() {
    if (SpriteLayer.instance != null) {
      SpriteLayer.instance.scheduler.cancelTicker(this);
      SpriteLayer.instance.scheduler.cancelAlarm(this);
    }
  }

  /**
   * Cancels only the tween ticker; cancelAlarm does the same for the frame alarm.
   */
  public void cancelTicker() {
    if (SpriteLayer.instance != null) {
      SpriteLayer.instance.scheduler.cancelTicker(this);
    }
  }

  public void cancelAlarm() {
    if (SpriteLayer.instance != null)
      SpriteLayer.instance.scheduler.cancelAlarm(this);
  }

  // Orders by depth first, then by the bottom edge of the current frame.
  public int compare(Object obj)
  {
    int diff = 0;

    // Comparing against null or a non-sprite throws ClassCastException.
    if ((obj == null) || (!(obj instanceof AnimatedSprite)))
    {
      throw new ClassCastException();
    }

    AnimatedSprite rsh = (AnimatedSprite)obj;

    if (this.z < rsh.z)
      diff = -1;
    else if (this.z > rsh.z)
      diff = 1;
    else if (getBottom() > rsh.getBottom())
      diff = 1;
    else if (getBottom() < rsh.getBottom())
      diff = -1;
    else
      diff = 0;

    return diff;
  }
  
  /**
   * Draws the width by height region at (srcX, srcY) of img so that it appears at (x, y).
   */
  private static void drawClipped(final Graphics g, final Image img, 
		  final int x, final int y, final int srcX, final int srcY, final int width, int height)
  {
    final int clipX = g.getClipX();
    final int clipY = g.getClipY();
    final int clipWidth = g.getClipWidth();
    final int clipHeight = g.getClipHeight();

    // Skips drawing when the destination rectangle lies wholly outside the current clip.
    if ( x >= clipX + clipWidth || x + width <= clipX || y >= clipY + clipHeight || y + height <= clipY )
    {
      return;
    }
    
    // Clip only when the frame is a sub-region of the image.
    boolean reqClipping = (srcX != 0 || srcY != 0) ||
    		(( img.getWidth() > width || img.getHeight() > height));
    		
    // clipRect narrows the clip to the destination rectangle. The whole image is drawn shifted by
    // the source offset, so only the frame's region shows; srcX 32 at x 100 draws the image from x
    // 68.
    if (reqClipping)
    	g.clipRect(x,y,width, height);
    
    g.drawImage(img, 
    		x - srcX, y - srcY, 
    		Graphics.TOP | Graphics.LEFT);

    // The saved clip is restored so later drawing is not limited to this frame.
    if (reqClipping)    	
    	g.setClip(clipX, clipY, clipWidth, clipHeight);    
  }
  
}
