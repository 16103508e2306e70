/*
 * Shows a region of an image resource inside a box and paints children on top. load pops the box,
 * a source offset and an optional path. It opens the resource through the VM only when the box has
 * positive size. paint draws the current image, and release closes the resource and forgets it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 画像表示
public final class ImageWidget extends Widget {

    private final String src;

    private int srcX;  // 画像内切り出し座標
    private int srcY;
    private Counter image;

    public ImageWidget(ElementGroup context, int flag, int style, String src) {
        super(context, flag, style);
        this.src = src;
    }

    public Widget copy() {
        return new ImageWidget(context, flags, styleIndex, src);
    }

    public int getMask() {
        // Bits 0x1..0x40 are popped by load, so they are excluded from readHeader.
        return -128;
    }

    public void load(ScriptVm vm, int offsetX, int offsetY) {
        // pop 順：h → w → y → x → srcY → srcX → path
        int flags = this.flags;
        this.boxHeight = (flags & 0x40) != 0 ? vm.popInt() : 0;
        this.boxWidth = (flags & 0x20) != 0 ? vm.popInt() : 0;
        this.posY = offsetY + ((flags & 0x10) != 0 ? vm.popInt() : 0);
        this.posX = offsetX + ((flags & 0x8) != 0 ? vm.popInt() : 0);
        this.srcY = (flags & 0x4) != 0 ? vm.popInt() : 0;
        this.srcX = (flags & 0x2) != 0 ? vm.popInt() : 0;
        // The popped path is resolved against the src given at construction.
        String path = (flags & 0x1) != 0 ? ScriptVm.resolveUrl(src, vm.popString()) : null;

        // A zero-size box never opens the resource, so paint then draws only the children.
        if (path != null && this.boxWidth > 0 && this.boxHeight > 0) {
            this.image = vm.openResource(path, null);
        }
    }

    public void release(ScriptVm vm) {
        if (this.image != null) {
            vm.closeResource(this.image, null);
            // Clearing the reference keeps a second release or a later paint from touching a
            // closed resource.
            this.image = null;
        }
    }

    public void paint(Object graphics_) {
        if (this.image != null) {
            // The Counter may hold no image yet, for example while loading; painting is then
            // skipped for this frame.
            Image image = (Image) this.image.get();
            if(image != null)
              ImageWidget.drawImageClipped((Graphics) graphics_, image, this.posX, this.posY, this.srcX, this.srcY, this.boxWidth, this.boxHeight);
        }
        super.paint(graphics_);
    }

    // 画像を (srcX, srcY) だけずらし、(x, y, width, height) の範囲に切り出して描画
    private static void drawImageClipped(Graphics graphics, Image image,
                                              int x, int y, int srcX, int srcY, int width, int height) {
        // 要求矩形が現在の clip と交わらなければ何もしない
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // The requested box is treated as half-open: x=10, width=5 covers 10..14 and misses a clip
        // that starts at 15.
        if (x >= clipX + clipW || x + width <= clipX
                || y >= clipY + clipH || y + height <= clipY) return;

        int w0 = image.getWidth();
        int h0 = image.getHeight();
        // 原寸 <= 要求矩形 かつ offset 0 のときは clipRect 呼び出しを省く
        boolean needsClip = srcX != 0 || srcY != 0 || w0 > width || h0 > height;

        if (needsClip) {
	    graphics.clipRect(x, y, width, height);
        }
        // Shifting by (srcX, srcY) puts that source point at (x, y); e.g. srcX=16 draws the image
        // at x-16, so the clip shows image columns 16..16+width-1.
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        if (needsClip) {
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
    }

}
