/*
 * Base of the widget tree: a node holds position, size, a style chain and content that is a Widget
 * or an Object[] of nodes. update reads header, properties and style values from the ScriptVm in
 * that order, marks its rectangle dirty and recurses. render recurses first, then marks dirty and
 * releases. paint, findAt and findHit walk the same tree. Clipping widgets narrow the bounds given
 * to children. Static *Tree helpers let every walk treat a single widget and an array alike.
 */
package unnamed;

// 全 widget の基底クラス
public class Widget {

    public final ElementGroup context;
    public final int flags;
    public final int styleIndex;
    /**
     * Assigned from outside the constructor; deepCopy copies it, and getStyle returns null while
     * it is unset.
     */
    public Style style;

    public int posX;
    public int posY;
    public int boxWidth;
    public int boxHeight;
    /**
     * Either a Widget or an Object[] whose elements are Widgets or further arrays; the tree
     * helpers cast on that assumption.
     */
    public Object content;

    public Widget(ElementGroup context, int flag, int style) {
        this.context = context;
        this.flags = flag;
        this.styleIndex = style;
    }

    // 同じ context / flags / styleIndex を持つ新しい widget を作る
    public Widget copy() {
        return new Widget(context, flags, styleIndex);
    }

    // ヘッダ・プロパティ・style 値を読み、必要なら再描画領域を広げてから子を更新する
    public boolean update(ScriptVm vm, int offsetX, int offsetY, boolean updateFlag,
                             int clip1, int clip2, int clip3, int clip4) {
        // The order matters because each step pops from the same VM stack: header bits, then
        // properties, then style values.
        this.readHeader(vm);
        this.load(vm, offsetX, offsetY);
        this.readStyleArray(vm);

        int x = this.posX;
        int y = this.posY;
        // The dirty rectangle uses the freshly loaded position and size, trimmed to the clip
        // bounds.
        if (updateFlag) {
            clipTo(vm, x, y, this.boxWidth, this.boxHeight, clip1, clip2, clip3, clip4);
        }

        // 子が true を返したら、その子の content で置き換える
        Object content = this.content;
        if (content != null) {
            boolean nextUpdateFlag = updateFlag;
            // Inside a clipping widget, children do not add dirty rectangles, and their bounds
            // shrink to this box; e.g. clip (0,0,100,100) and box (10,20,30,40) give
            // (10,20,40,60).
            if (this.isClipping()) {
                nextUpdateFlag = false;
                if (clip1 < x) clip1 = x;
                if (clip2 < y) clip2 = y;
                int clipX2 = x + this.boxWidth;
                if (clip3 > clipX2) clip3 = clipX2;
                int clipY2 = y + this.boxHeight;
                if (clip4 > clipY2) clip4 = clipY2;
            }
            // Children use this widget's position as their offset, so their coordinates are
            // relative to it.
            if (Widget.updateTree(content, vm, x, y, nextUpdateFlag, clip1, clip2, clip3, clip4)) {
                this.content = ((Widget) content).content;
            }
        }

        // Only RefWidget returns true, which asks the caller to replace it with its content.
        return false;
    }

    // flags が 0 でなければ vm に context と styleIndex を渡し、mask 内の bit を読ませる
    public final void readHeader(ScriptVm vm) {
        // With flags 0 nothing is executed or popped, so widgets without flags cost no VM work
        // here.
        if (flags == 0) {
            return;
        }
        vm.execute(context, styleIndex);
        // getMask removes the bits load handles; e.g. flags 0x1F3 with mask -128 leaves 0x180 for
        // popBits.
        int mask = flags & getMask();
        if (mask != 0) {
            vm.popBits(mask);
        }
    }

    // flags のうちこの widget が扱う bit の mask
    public int getMask() {
        // -1 keeps every flag bit, so the base load reads nothing and readHeader pops all flag
        // bits.
        return -1;
    }

    // property 読み込み（base は offsetX/Y を posX/Y に書き込むだけ）
    public void load(ScriptVm vm, int offsetX, int offsetY) {
        this.posX = offsetX;
        this.posY = offsetY;
    }

    // style があれば、その値を vm から読み直す
    public void readStyleArray(ScriptVm vm) {
        Style s = getStyle(0);
        if (s == null) return;

        // The style's group is executed first; its strings are then popped and turned into
        // indices, filling values from last to first.
        vm.execute(context, s.groupId);

        int[] values = s.values;
        for (int i = values.length; --i >= 0; ) {
            values[i] = vm.lookupIndex(vm.popString());
        }
    }

    // 子を処理したあと、必要なら再描画領域を広げて自身を解放する
    public final void render(ScriptVm vm, boolean updateFlag,
                             int clip1, int clip2, int clip3, int clip4) {
        // Children are rendered before this widget, so they are released first, depth-first.
        Object content = this.content;
        if (content != null) {
            boolean nextUpdateFlag = updateFlag;
            if (this.isClipping()) {
                nextUpdateFlag = false;
                int x = this.posX;
                if (clip1 < x) clip1 = x;
                int clipX2 = x + this.boxWidth;
                if (clip3 > clipX2) clip3 = clipX2;
                int y = this.posY;
                if (clip2 < y) clip2 = y;
                int clipY2 = y + this.boxHeight;
                if (clip4 > clipY2) clip4 = clipY2;
            }
            Widget.renderTree(content, vm, nextUpdateFlag, clip1, clip2, clip3, clip4);
        }

        if (updateFlag) {
            // The rectangle being released is marked dirty so the area is repainted without it.
            clipTo(vm, this.posX, this.posY, this.boxWidth, this.boxHeight, clip1, clip2, clip3, clip4);
        }

        // release comes before afterRender, so afterRender sees already-cleared state, such as
        // InputWidget's null label.
        this.release(vm);
        this.afterRender(vm);
    }

    // 自身の状態を release（既定 no-op）
    public void release(ScriptVm vm) {
    }

    // release 後の既定動作（既定 no-op）
    public void afterRender(ScriptVm vm) {
    }

    // 子を自身の矩形で切り取るか（既定 false）
    public boolean isClipping() {
        return false;
    }

    // 矩形を clip 範囲で切り詰め、空でなければ再描画領域に加える
    private void clipTo(ScriptVm vm, int x, int y, int w, int h,
                        int clip1, int clip2, int clip3, int clip4) {
        int clipX2 = x + w;
        // Bounds are half-open: x=5, w=10 against clip left 0, right 8 adds x 5..8; x=9 against
        // right 8 adds nothing.
        if (x < clip1) x = clip1;
        if (clipX2 > clip3) clipX2 = clip3;
        if (x >= clipX2) return;

        int clipY2 = y + h;
        if (y < clip2) y = clip2;
        if (clipY2 > clip4) clipY2 = clip4;
        if (y >= clipY2) return;

        // Arguments are left, top, right, bottom, with right and bottom exclusive.
        vm.expandDirty(x, y, clipX2, clipY2);
    }

    public void paint(Object graphics_) {
        // base: 子の描画のみ（派生が上書きして super.paint を呼ぶ）
        if (this.content != null) {
            Widget.paintTree(this.content, graphics_);
        }
    }

    // 子を優先して nameKey の style を持つ widget を探す。nameKey が 0 なら value を含むことも条件
    public final Widget findAt(int nameKey, int value) {
        Object content = this.content;
        // Children are searched before this widget, and arrays from the last element back.
        if (content != null) {
            Widget w = Widget.findTree(content, nameKey, value);
            if (w != null) return w;
        }

        Style s = getStyle(nameKey);
        // With nameKey 0 the style must also contain value; for other keys, having the style is
        // enough.
        return s != null && (nameKey != 0 || s.hasValue(value))
                ? this
                : null;
    }

    // 座標 (x, y) に当たる widget を探す。clip する widget は自身の矩形外なら子も当たらない
    public final Widget findHit(int x, int y,
                                int visibleLeft, int visibleTop, int visibleRight, int visibleBottom) {
        Object content = this.content;
        if (content != null) {
            if (this.isClipping()) {
                // A click outside a clipping widget misses both its children and the widget
                // itself.
                if (!contains(x, y)) return null;
                // 自身の矩形で visible を切り詰め
                int l = this.posX;
                if (visibleLeft < l) visibleLeft = l;
                int r = l + this.boxWidth;
                if (visibleRight > r) visibleRight = r;
                int t = this.posY;
                if (visibleTop < t) visibleTop = t;
                int b = t + this.boxHeight;
                if (visibleBottom > b) visibleBottom = b;
            }
            // The narrowed visible bounds are passed to children, but contains checks only the
            // widget's own box.
            Widget w = Widget.findHitTree(content, x, y, visibleLeft, visibleTop, visibleRight, visibleBottom);
            if (w != null) return w;
        }
        // 子に当たらなければ自身の hit 判定（style 持ちなら自分、なければ null）
        if (getStyle(0) != null && contains(x, y)) {
            return this;
        }
        return null;
    }

    private boolean contains(int x, int y) {
        int dx = x - posX;
        // Half-open: posX 10, width 5 accepts x 10..14.
        if (dx < 0 || dx >= boxWidth) return false;
        int dy = y - posY;
        return dy >= 0 && dy < boxHeight;
    }

    // nameKey の style をチェーンから探す
    public final Style getStyle(int nameKey) {
        return style != null ? style.find(nameKey) : null;
    }

    // content を設定する（Widget または Widget 配列を深くコピー）
    public final void setChild(Object child) {
        // Anything that is not a Widget is cast to Object[]; an empty array is reused instead of
        // being copied.
        if (!(child instanceof Widget)) {
            Object[] content = (Object[]) child;
            int n = content.length;
            Object[] newContent = n != 0 ? new Object[n] : content;
            for (int j = 0; j < n; j++) {
                // Each element is cast to Widget, so nested arrays inside a child array are not
                // accepted here.
                newContent[j] = Widget.deepCopy((Widget) content[j]);
            }
            this.content = newContent;
            return;
        }

        // 通常: Widget 1 個 → 深コピーで content 化
        this.content = Widget.deepCopy((Widget) child);
    }

    // 自身 + style + content の深コピー生成
    private static Widget deepCopy(Widget original) {
        // copy() carries only context, flags, styleIndex and the fields each subclass passes to
        // its constructor; positions, colours and resources are left for the next load to fill.
        Widget copy = original.copy();
        if (original.style != null) {
            copy.style = original.style.copy();
        }
        if (original.content != null) {
            copy.setChild(original.content);
        }
        return copy;
    }

    // === tree ops: Widget or Widget[] を対象に ===

    // true を返した配列要素はその content で置き換える
    public static boolean updateTree(Object node, ScriptVm vm, int offsetX, int offsetY,
                                 boolean updateFlag, int clip1, int clip2, int clip3, int clip4) {
        if (node instanceof Widget) {
            // A single widget's own return value passes up, so a parent can replace it.
            return ((Widget) node).update(vm, offsetX, offsetY, updateFlag, clip1, clip2, clip3, clip4);
        }
        Object[] arr = (Object[]) node;
        
        int n = arr.length;
        for (int i = 0; i < n; i++) {
            if (Widget.updateTree(arr[i], vm, offsetX, offsetY, updateFlag, clip1, clip2, clip3, clip4)) {
                // The element becomes the replaced widget's content; the array itself always
                // reports false.
                arr[i] = ((Widget)arr[i]).content;
            }
        }
        return false;
    }

    public static void renderTree(Object node, ScriptVm vm, boolean updateFlag,
                              int clip1, int clip2, int clip3, int clip4) {
        if (!(node instanceof Widget)) {
            Object[] arr = (Object[]) node;
            // Elements are rendered from last to first, the reverse of paint order.
            for (int i = arr.length; --i >= 0; ) {
                Widget.renderTree(arr[i], vm, updateFlag, clip1, clip2, clip3, clip4);
            }
            return;
        }
        ((Widget) node).render(vm, updateFlag, clip1, clip2, clip3, clip4);
    }

    public static void paintTree(Object node, Object graphics_) {
        if (!(node instanceof Widget)) {
            Object[] arr = (Object[]) node;
            int n = arr.length;
            // Painting goes first to last, so later elements are drawn on top.
            for (int i = 0; i < n; i++) {
                Widget.paintTree(arr[i], graphics_);
            }
            return;
        }

        ((Widget) node).paint(graphics_);
    }

    public static Widget findTree(Object node, int nameKey, int value) {
        if (node instanceof Widget) {
            return ((Widget) node).findAt(nameKey, value);
        }
        Object[] arr = (Object[]) node;
        // Searching from the last element finds the topmost painted widget first.
        for (int i = arr.length; --i >= 0; ) {
            Widget w = Widget.findTree(arr[i], nameKey, value);
            if (w != null) return w;
        }
        return null;
    }

    public static Widget findHitTree(Object node,
                                 int x, int y,
                                 int visibleLeft, int visibleTop, int visibleRight, int visibleBottom) {
        if (node instanceof Widget) {
            return ((Widget) node).findHit(x, y, visibleLeft, visibleTop, visibleRight, visibleBottom);
        }
        Object[] arr = (Object[]) node;
        // Hit-testing also goes from last to first, so an overlapping later sibling wins.
        for (int i = arr.length; --i >= 0; ) {
            Widget w = Widget.findHitTree(arr[i], x, y, visibleLeft, visibleTop, visibleRight, visibleBottom);
            if (w != null) return w;
        }
        return null;
    }
}
