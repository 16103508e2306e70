/*
 * Draws connected line segments through popped vertices; kind 4 leaves the path open, and other
 * kinds close it. load stores absolute vertex coordinates and sets the base position and size to
 * their bounding box, which hit-testing and dirty-region code then use. paint draws only when the
 * colour's top byte is non-zero, then paints children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import dalvavan.player.midp.PlayerApp;

// 折れ線・多角形描画
// kind: 4=折れ線 / それ以外=閉じた多角形
public final class PolyWidget extends Widget {

    private final int kind;

    private int borderColor;
    private int strokeWidth;
    private int[] xs;
    private int[] ys;

    public PolyWidget(int kind, ElementGroup context, int flag, int style) {
        super(context, flag, style);

        this.kind = kind;
    }

    public Widget copy() {
        return new PolyWidget(kind, context, flags, styleIndex);
    }

    public int getMask() {
        // Kind 4 excludes bits 0x1 and 0x2 from the header mask; other kinds also exclude 0x4.
        return kind == 4 ? -4 : -8;
    }

    public void load(ScriptVm vm, int offsetX, int offsetY) {
        // pop 順：width → color → count → 各頂点 (y, x)
        int flags = this.flags;

        // strokeWidth is stored but paint does not read it; lines are drawn at the Graphics
        // default width.
        this.strokeWidth = (flags & 0x4) != 0 ? vm.popInt() : 0;
        this.borderColor = (flags & 0x2) != 0 ? vm.popInt() : 0xff000000;
        int count = (flags & 0x1) != 0 ? vm.popInt() : 0;

        // The arrays are sized to the popped count whenever it differs, so paint draws exactly
        // the vertices of this load.
        if (this.xs == null || this.xs.length != count) {
            // ys always gets the same length as xs, so checking only xs is enough.
            this.xs = new int[count];
            this.ys = new int[count];
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // Vertices are popped from the last index down, y before x, so the script must supply them
        // from the first vertex to the last.
        for (int i = count; --i >= 0; ) {
            int y = vm.popInt();
            this.ys[i] = offsetY + y;
            if (offsetY + y < minY) minY = offsetY + y;
            if (offsetY + y > maxY) maxY = offsetY + y;
            int x = vm.popInt();
            this.xs[i] = offsetX + x;
            if (offsetX + x < minX) minX = offsetX + x;
            if (offsetX + x > maxX) maxX = offsetX + x;
        }

        // posX/posY と boxWidth/boxHeight は頂点の外接矩形（pixel 数）
        this.posX = minX;
        this.posY = minY;
        this.boxWidth = maxX - minX + 1;
        this.boxHeight = maxY - minY + 1;
    }

    public void paint(Object graphics_) {
        Graphics graphics = (Graphics) graphics_;

        int[] xs = this.xs;
        int[] ys = this.ys;

        if (this.kind == 4) {
            // 折れ線: 最後と最初は結ばない
            if ((borderColor & 0xff000000) != 0) {
                PlayerApp.setColor(graphics, borderColor);
                // With no vertices, drawPolyline's loop does not run and nothing is drawn.
                drawPolyline(graphics, xs, ys, false);
            }
        } else {
            // 多角形: 最後と最初も結ぶ
            if ((borderColor & 0xff000000) != 0) {
                PlayerApp.setColor(graphics, borderColor);
                drawPolyline(graphics, xs, ys, true);
            }
        }
        super.paint(graphics_);
    }

    // 隣接頂点を線で結ぶ。close なら頂点 3 つ以上のとき最後と最初も結ぶ
    private static void drawPolyline(Graphics graphics, int[] xs, int[] ys, boolean close) {
        int n = xs.length;
        // 1 点だけなら点を描く
        if (n == 1) {
            graphics.drawLine(xs[0], ys[0], xs[0], ys[0]);
            return;
        }
        for (int i = 1; i < n; i++) {
            graphics.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i]);
        }
        // Two points would only retrace the same segment, so closing needs at least three.
        if (close && n > 2) {
            graphics.drawLine(xs[n - 1], ys[n - 1], xs[0], ys[0]);
        }
    }
}
