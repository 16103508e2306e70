/*
 * Canvas that passes painting and pointer presses straight to a PlayerApp and turns key events
 * into calls on that app.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import dalvavan.player.midp.PlayerApp;

public final class GameCanvas extends Canvas
{
  private final PlayerApp app;
  private boolean keyHeld;

  public GameCanvas(PlayerApp app)
  {
    this.app = app;
    keyHeld = false;
  }

  public void paint(Graphics g)
  {
    app.paint(g);
  }

  // Forwards a press only once until the key is released again.
  public void keyPressed(int keyCode) {
	  keyCode = mapKey(keyCode);
	    if(!keyHeld)
	    {
	      // Each forwarded press reaches the app as a press immediately followed by a release.
	      app.keyPressed(keyCode);
	      app.keyReleased(keyCode);
	      keyHeld = true;
	    }
	  }

	  public void keyReleased(int keyCode) {
		  keyCode = mapKey(keyCode);
	    // A physical release reaches the app as keyRepeated and clears keyHeld, so the next press
	    // is forwarded.
	    app.keyRepeated(keyCode);
	    keyHeld = false;
	  }	  
	  
	  private int mapKey(int keyCode)
	  {
	    // Key codes pass through unchanged.
	    return keyCode;
	  }
	  
	  public void pointerPressed(int x, int y)
	  {
	    app.pointerEvent(x, y);
	  }
  
  
}
