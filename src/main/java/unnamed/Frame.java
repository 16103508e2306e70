/*
 * Describes one rectangular cell of a named image plus a vertical offset for the sprite's bottom
 * edge, opening the image through SpriteLayer.vm on demand and closing it on release.
 */
package unnamed;

public class Frame
{
  private String imageName;
  public int srcX;
  public int srcY;
  public int width;
  public int height;
  public int offsetY;
  public Counter image;

  public Frame(String imageName, int fx, int fy, int fw, int fh, int offY)
  {
    this.imageName = imageName;
    this.srcX = fx;
    this.srcY = fy;
    this.width = fw;
    this.height = fh;
    this.offsetY = offY;
    this.image = null;
  }

  public void loadImage()
  {
    // Loads at most once; frames with no name or an empty rectangle keep a null image and are
    // skipped by draw.
    if ((this.image != null) || (this.imageName == null) || (this.width <= 0) || (this.height <= 0))
    {
      return;
    }

    this.image = SpriteLayer.vm.openResource(this.imageName, null);
  }

  public void releaseImage()
  {
    if (this.image != null) {
      SpriteLayer.vm.closeResource(this.image, null);
      // Clearing the field lets a later loadImage open the image again.
      this.image = null;
    }
  }
}
