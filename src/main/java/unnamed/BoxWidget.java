/*
 * Draws a rectangle with optional fill and border, then paints its children, optionally clipped to
 * the rectangle. load pops up to seven values chosen by flag bits, and paint reads them later.
 * Because isClipping returns the clip flag, Widget.update, render and findHit also narrow their
 * bounds to this rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import dalvavan.player.midp.PlayerApp;

// 矩形描画（塗り・枠線、clip 指定時は子を矩形で切り取る）
public final class BoxWidget extends Widget {

    private int borderColor;
    private int fillColor;
    private boolean clip;

    public BoxWidget(ElementGroup context, int flag, int style) {
        super(context, flag, style);
    }

    public Widget copy() {
        return new BoxWidget(context, flags, styleIndex);
    }

    public int getMask() {
        // -128 is ~0x7F, so readHeader leaves bits 0x1..0x40 to load; e.g. flags 0x1C3 gives
        // header mask 0x180.
        return -128;
    }

    public void load(ScriptVm vm, int offsetX, int offsetY) {
        // pop 順：clip → fill → border → h → w → y → x
        int flags = this.flags;

        // Bits are tested from 0x40 down to 0x1, so the script must supply these values in the
        // reverse order.
        this.clip = (flags & 0x40) != 0 && vm.popBool();
        // Both defaults have a non-zero top byte, so an unflagged fill and border are still drawn.
        this.fillColor = (flags & 0x20) != 0 ? vm.popInt() : 0xffffffff;
        this.borderColor = (flags & 0x10) != 0 ? vm.popInt() : 0xff000000;
        this.boxHeight = (flags & 0x8) != 0 ? vm.popInt() : 0;
        this.boxWidth = (flags & 0x4) != 0 ? vm.popInt() : 0;
        this.posY = offsetY + ((flags & 0x2) != 0 ? vm.popInt() : 0);
        this.posX = offsetX + ((flags & 0x1) != 0 ? vm.popInt() : 0);
    }

    // clip 指定時は子を自身の矩形で切り取る
    public boolean isClipping() {
        return this.clip;
    }

    public void paint(Object graphics_) {
        int x = this.posX;
        int y = this.posY;
        int boxWidth = this.boxWidth;
        int boxHeight = this.boxHeight;
        // A zero or negative size draws no box; children are skipped too when clipping, because
        // their clip area would be empty.
        if (boxWidth <= 0 || boxHeight <= 0) {
            // サイズ 0: clip 指定時は子も描かない
            if (!this.clip) {
                super.paint(graphics_);
            }
            return;
        }

        Graphics graphics = (Graphics) graphics_;

        // fill
        if ((fillColor & 0xff000000) != 0) {
            PlayerApp.setColor(graphics, fillColor);
            graphics.fillRect(x, y, boxWidth, boxHeight);
        }

        // border
        if ((borderColor & 0xff000000) != 0) {
            PlayerApp.setColor(graphics, borderColor);
            // drawRect spans width+1 pixels, so subtracting 1 keeps the outline inside the filled
            // area.
            graphics.drawRect(x, y, boxWidth - 1, boxHeight - 1);
        }

        if (this.clip) {
            // clipRect only intersects, so the old clip is saved here and restored after the
            // children are painted.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            graphics.clipRect(x, y, boxWidth, boxHeight);

            super.paint(graphics);

            graphics.setClip(clipX, clipY, clipW, clipH);
            return;
        }

        super.paint(graphics);
    }
}
