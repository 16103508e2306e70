/*
 * A rectangular viewport of sprites: onLoad works out which sprites overlap the viewport, marks
 * them visible and keeps them in a sorted list, and onPaint draws that list inside a clip of the
 * viewport rectangle. Any change to the sprite set, size or content offset calls invalidate, so
 * the next paint lays out again before drawing. Size changes and moveBy also report the viewport
 * area to the shared script VM as dirty. Sprite positions are offset by baseX and baseY, which
 * moveBy changes, while originX, originY and the onLoad offsets place the viewport itself.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Panel extends ProtocolHandler {
  private int originX;
  private int originY;
  private int initWidth;
  private int initHeight;
  private int width;
  private int height;
  private int baseX;
  private int baseY;
  private int scrollX;
  private int scrollY;
  private Vector sprites;
  /**
   * Rebuilt from sprites on every layout and null until the first onLoad.
   */
  private SortedVector visible;
  private boolean laidOut;
  public Panel(int sx,int sy,int w,int h) {
    originX=sx;
    originY=sy;
    initWidth=w;
    initHeight=h;
    width=w;
    height=h;
    baseX=sx;
    baseY=sy;
    sprites=new Vector();
    invalidate();
  }
  /**
   * Panels take no script commands of their own; a dispatch here throws.
   */
  public void handle(int command,int arg,ScriptVm handler) {
    throw new RuntimeException();
  }
  public void addSprite(AnimatedSprite sprite) {
    sprites.addElement(sprite);
    invalidate();
  }
  /**
   * Looks the sprite up by its id, not by its position in this panel; an id not in this panel is
   * ignored.
   */
  public void removeSpriteAtIndex(int spriteID) {
    AnimatedSprite sprite=findSprite(spriteID);
    if((sprite!=null)) {
      sprite.cancelCallbacks();
      sprite.setVisible(false);
      sprite.setPlaying(false);
      sprites.removeElement(sprite);
      invalidate();
    }
  }
  public void clearSprites(Vector allSprites) {
    if((sprites!=null)) {
      AnimatedSprite sprite;
      for(int i=(0);(i<sprites.size());i++) {
        if(((sprite=(AnimatedSprite)sprites.elementAt(i))!=null)) {
          // The shared sprite table is keyed by id, so clearing empties those ids for reuse by
          // createSprite.
          allSprites.setElementAt(null,sprite.id);
          sprite.reset();
        }
      }
      invalidate();
      sprites.removeAllElements();
    }
  }
  /**
   * The area is marked dirty before and after the change, so both the old and the new size get
   * repainted.
   */
  public void setSize(int newWidth,int newHeight) {
    requestRepaint();
    width=newWidth;
    height=newHeight;
    invalidate();
    requestRepaint();
  }
  /**
   * Subtracting moves the content opposite to the delta: moveBy(10,0) draws every sprite 10 pixels
   * further left.
   */
  public void moveBy(int deltaX,int deltaY) {
    if((deltaX!=0)||(deltaY!=0)) {
      requestRepaint();
      baseX-=deltaX;
      baseY-=deltaY;
      invalidate();
      requestRepaint();
    }
  }
  public void invalidate() {
    laidOut=false;
    if((visible!=null)) { visible.removeAllElements(); }
  }
  public void onLoad(ContainerWidget form,int offsetX,int offsetY) {
    scrollX=offsetX;
    scrollY=offsetY;
    int viewX0=originX+offsetX;
    int viewY0=originY+offsetY;
    int viewX1=viewX0+width;
    int viewY1=viewY0+height;
    if((visible==null)) { visible=new SortedVector(); }
    visible.removeAllElements();
    for(int k=(0);(k < sprites.size());k++) {
      AnimatedSprite sprite=(AnimatedSprite)sprites.elementAt(k);
      if((sprite!=null)) {
        Frame frame=sprite.getCurrentFrame();
        if((frame!=null)) {
          int spriteX0=sprite.x+baseX+offsetX;
          int spriteY0=sprite.y+baseY+offsetY;
          int spriteX1=spriteX0+frame.width;
          int spriteY1=spriteY0+frame.height;
          if(rectsOverlap(viewX0,viewY0,viewX1,viewY1,spriteX0,spriteY0,spriteX1,spriteY1)) {
            visible.insertSorted(sprite);
            sprite.setVisible(true);
          }
          else { sprite.setVisible(false); }
        }
      }
    }
    laidOut=true;
  }
  public void onRelease(ContainerWidget form) {
    if((visible!=null)) { visible.removeAllElements(); }
  }
  public void onPaint(Object ctx) {
    // Reuses the offsets from the last layout; onLoad does not read form, so passing null is
    // accepted.
    if(!laidOut) { onLoad(null,this.scrollX,scrollY); }
    Graphics g=(Graphics)ctx;
    int clipX=g.getClipX();
    int clipY=g.getClipY();
    int clipW=g.getClipWidth();
    int clipH=g.getClipHeight();
    g.clipRect(originX+this.scrollX,originY+scrollY,width,height);
    AnimatedSprite sprite;
    for(int k=(0);(k < visible.size());k++) {
      sprite=(AnimatedSprite)visible.elementAt(k);
      if((sprite!=null)) { sprite.draw(g,baseX+this.scrollX,baseY+scrollY); }
    }
    // The caller's clip is restored for the widgets painted after the panel.
    g.setClip(clipX,clipY,clipW,clipH);
  }
  public void requestRepaint() {
    SpriteLayer.vm.expandDirty(originX+scrollX,originY+scrollY,originX+scrollX+width,originY+scrollY+height);
  }
  /**
   * Called when a sequence is removed from the layer, so no sprite here keeps it.
   */
  public void updateInstance(Sequence _target) {
    for(int i=(0);(i<sprites.size());i++) {
      AnimatedSprite sprite=(AnimatedSprite)sprites.elementAt(i);
      if((sprite!=null)) { sprite.removeSequence(_target); }
    }
  }
  public AnimatedSprite findSprite(int spriteID) {
    if((sprites!=null)) {
      for(int index=(0);(index < sprites.size());index++) {
        AnimatedSprite sprite=(AnimatedSprite)sprites.elementAt(index);
        if(((sprite!=null)&&(sprite.id==spriteID))) { return sprite; }
      }
      return null;
    }
    else { return null; }
  }
  // Returns false when one rectangle lies entirely to the left of or above the other, true otherwise
  public static boolean rectsOverlap(int ax0,int ay0,int ax1,int ay1,int bx0,int by0,int bx1,int by1) {
    // Far edges are exclusive, so touching rectangles do not overlap: a=(0,0,10,10) and
    // b=(10,0,20,10) gives false through ax1<=bx0, while b=(5,5,15,15) gives true.
    if(((bx1>=bx0)&&(bx1<=ax0))||((by1>=by0)&&(by1<=ay0))
      ||((ax1>=ax0)&&(ax1<=bx0))||((ay1>=ay0)&&(ay1<=by0))) { return false; }
    return true;
  }
}
