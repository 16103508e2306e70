/*
 * Draws an ellipse filling its box, with optional fill and outline, then paints children. load
 * pops colours and geometry by flag bits, and paint draws nothing of its own for a zero or
 * negative size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import dalvavan.player.midp.PlayerApp;

// 楕円描画（塗り・枠線）
public final class OvalWidget extends Widget {

    private int borderColor;
    private int fillColor;

    public OvalWidget(ElementGroup context, int flag, int style) {
        super(context, flag, style);
    }

    public Widget copy() {
        return new OvalWidget(context, flags, styleIndex);
    }

    public int getMask() {
        // -64 leaves bits 0x1..0x20, which load pops itself, out of the header mask.
        return -64;
    }

    public void load(ScriptVm vm, int offsetX, int offsetY) {
        // pop 順：fill → border → h → w → y → x
        int flags = this.flags;

        // The defaults have non-zero top bytes, so fill and outline are drawn unless a colour with
        // a zero top byte is popped.
        this.fillColor = (flags & 0x20) != 0 ? vm.popInt() : 0xffffffff;
        this.borderColor = (flags & 0x10) != 0 ? vm.popInt() : 0xff000000;
        this.boxHeight = (flags & 0x8) != 0 ? vm.popInt() : 0;
        this.boxWidth = (flags & 0x4) != 0 ? vm.popInt() : 0;
        this.posY = offsetY + ((flags & 0x2) != 0 ? vm.popInt() : 0);
        this.posX = offsetX + ((flags & 0x1) != 0 ? vm.popInt() : 0);
    }

    public void paint(Object graphics_) {
        int boxWidth = this.boxWidth;
        int boxHeight = this.boxHeight;
        if (boxWidth <= 0 || boxHeight <= 0) {
            super.paint(graphics_);
            return;
        }
        int x = this.posX;
        int y = this.posY;

        Graphics graphics = (Graphics) graphics_;

        // 枠線を描くときは塗りも幅・高さを 1 小さくする
        boolean outlined = (borderColor & 0xff000000) != 0;
        // With an outline, a 20x10 box gets fill and arc both at 19x9, so the fill does not reach
        // past the outline.
        int fillW = outlined ? boxWidth - 1 : boxWidth;
        int fillH = outlined ? boxHeight - 1 : boxHeight;
        if ((fillColor & 0xff000000) != 0) {
            PlayerApp.setColor(graphics, fillColor);
            graphics.fillArc(x, y, fillW, fillH, 0, 360);
        }
        if (outlined) {
            PlayerApp.setColor(graphics, borderColor);
            graphics.drawArc(x, y, boxWidth - 1, boxHeight - 1, 0, 360);
        }

        super.paint(graphics_);
    }
}
