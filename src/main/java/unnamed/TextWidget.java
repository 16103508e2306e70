/*
 * Draws text in one of two layouts. Kind 0 draws one line whose box is measured from the font.
 * Other kinds take an explicit box, wrap text into it on first paint and cache the lines. load
 * pops font, colours, position and text by flag bits; paint fills an optional background, draws
 * the text and an optional manual underline, then children. release drops the text, font and
 * cached lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import dalvavan.player.midp.PlayerApp;

// 文字表示系（kind 0: 単行 / それ以外: 折り返し複数行）。
// load でフォント取得と box サイズ設定、paint で box 内に描画
public final class TextWidget extends Widget {

    private final int kind;

    private String text;
    private int textColor;
    private int backColor;
    private Font font;
    private Vector lines;  // 折り返し後の各行 (kind != 0 のみ)
    private boolean underlined;  // 下線を自前で描くか

    public TextWidget(int kind, ElementGroup context, int flag, int style) {
        super(context, flag, style);
        this.kind = kind;
    }

    public Widget copy() {
        return new TextWidget(kind, context, flags, styleIndex);
    }

    public int getMask() {
        // Kind 0 leaves bits 0x1..0x80 to load; other kinds leave 0x1..0x200.
        return kind == 0 ? -256 : -1024;
    }

    public void load(ScriptVm vm, int offsetX, int offsetY) {
        int flags = this.flags;
        if (kind == 0) {
            // pop 順：face → style → fontSize → backColor → color → y → x → text
            // boxWidth/boxHeight は stringWidth / フォント高さから算出
            int faceId = (flags & 0x80) != 0 ? vm.popInt() : 0;
            int styleArg = (flags & 0x40) != 0 ? vm.popInt() : 0;
            // Without the font-size bit, the size comes from the VM default rather than 0.
            int fontSize = (flags & 0x20) != 0 ? vm.popInt() : vm.getDefaultFontSize();
            // The default background has a zero top byte, so it is not drawn, while the default
            // text colour is drawn.
            this.backColor = (flags & 0x10) != 0 ? vm.popInt() : 0x00000000;
            this.textColor = (flags & 0x8) != 0 ? vm.popInt() : 0xff000000;
            this.posY = offsetY + ((flags & 0x4) != 0 ? vm.popInt() : 0);
            this.posX = offsetX + ((flags & 0x2) != 0 ? vm.popInt() : 0);
            this.text = (flags & 0x1) != 0 ? vm.popString() : "";

            Font font = PlayerApp.createFont(faceId, styleArg, fontSize);
            // Kind 0 has no width/height flags: the box exactly fits the string, so an empty
            // string gives width 0 and paint then skips the text.
            this.boxWidth = font.stringWidth(this.text);
            this.boxHeight = PlayerApp.getFontHeight(font);
            this.font = font;
            // The line is drawn by hand only when style bit 0x4 is requested and the font does not
            // already underline.
            this.underlined = (styleArg & 0x4) != 0 && !font.isUnderlined();
        } else {
            // pop 順：face → style → fontSize → backColor → color → h → w → y → x → text
            int faceId = (flags & 0x200) != 0 ? vm.popInt() : 0;
            int styleArg = (flags & 0x100) != 0 ? vm.popInt() : 0;
            int fontSize = (flags & 0x80) != 0 ? vm.popInt() : vm.getDefaultFontSize();
            this.backColor = (flags & 0x40) != 0 ? vm.popInt() : 0x00000000;
            this.textColor = (flags & 0x20) != 0 ? vm.popInt() : 0xff000000;
            this.boxHeight = (flags & 0x10) != 0 ? vm.popInt() : 0;
            this.boxWidth = (flags & 0x8) != 0 ? vm.popInt() : 0;
            this.posY = offsetY + ((flags & 0x4) != 0 ? vm.popInt() : 0);
            this.posX = offsetX + ((flags & 0x2) != 0 ? vm.popInt() : 0);
            this.text = (flags & 0x1) != 0 ? vm.popString() : "";

            this.font = PlayerApp.createFont(faceId, styleArg, fontSize);
            // lines is not reset here; the cache is cleared in release, so wrapping is redone on
            // the first paint after release.
            this.underlined = (styleArg & 0x4) != 0 && !font.isUnderlined();
            // 折り返しは paint で行う
        }
    }

    public void release(ScriptVm vm) {
        this.text = null;
        this.font = null;
        this.lines = null;
    }

    public void paint(Object graphics_) {
        int x = this.posX;
        int y = this.posY;
        int boxWidth = this.boxWidth;
        int boxHeight = this.boxHeight;
        // A zero or negative box draws no background or text, but children are still painted.
        if (boxWidth > 0 && boxHeight > 0) {
            Graphics graphics = (Graphics) graphics_;
            if ((backColor & 0xff000000) != 0) {
                PlayerApp.setColor(graphics, backColor);
                graphics.fillRect(x, y, boxWidth, boxHeight);
            }
            if ((textColor & 0xff000000) != 0) {
                graphics.setFont(font);
                PlayerApp.setColor(graphics, textColor);
                if (kind == 0) {
                    graphics.drawString(this.text, x, y, Graphics.LEFT | Graphics.TOP);
                    if (underlined) {
                        int baselineOffset = font.getBaselinePosition();
                        // Keeps the underline inside the box: with boxHeight 12 and baseline 13,
                        // the line goes at y+11.
                        if (baselineOffset >= boxHeight) baselineOffset = boxHeight - 1;
                        graphics.drawLine(x, y + baselineOffset, x + boxWidth - 1, y + baselineOffset);
                    }
                } else {
                    int lineHeight = PlayerApp.getFontHeight(font);
                    // Wrapping runs once per cached list and gets the box size and line height, so
                    // any line limit is decided by wrapLines.
                    if (lines == null) {
                        Vector computed = new Vector();
                        PlayerApp.wrapLines(text, boxWidth, boxHeight, font, lineHeight, computed);
                        lines = computed;
                    }
                    int lineY = y;
                    int n = lines.size();
                    for (int i = 0; i < n; i++) {
                        String line = (String) lines.elementAt(i);
                        graphics.drawString(line, x, lineY, Graphics.LEFT | Graphics.TOP);
                        if (underlined) {
                            int lineWidth = font.stringWidth(line);
                            // Empty lines get no underline, since x + 0 - 1 would draw backwards.
                            if (lineWidth > 0) {
                                int baselineOffset = font.getBaselinePosition();
                                // The same clamp as the single-line case, using one line's height
                                // instead of the box height.
                                if (baselineOffset >= lineHeight) baselineOffset = lineHeight - 1;
                                int underlineY = lineY + baselineOffset;
                                graphics.drawLine(x, underlineY, x + lineWidth - 1, underlineY);
                            }
                        }
                        // Lines are stacked one font height apart, starting at the box top.
                        lineY += lineHeight;
                    }
                }
            }
        }
        // Children are painted after, and so over, the background and text.
        super.paint(graphics_);
    }

}
