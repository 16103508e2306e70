/*
 * Shows a deep copy of a named object from the owner group as its content. Instead of load and
 * style reading, update only reads the header and replaces the content when flag bit 0x1 is set.
 * It returns true, so its parent swaps this widget out for its content.
 */
package unnamed;

// 名前で引いたオブジェクトを子として表示する widget
public final class RefWidget extends Widget {

    public RefWidget(ElementGroup context, int flag, int style) {
        super(context, flag, style);
    }

    public Widget copy() {
        return new RefWidget(context, flags, styleIndex);
    }

    public boolean update(ScriptVm vm, int offsetX, int offsetY, boolean updateFlag,
                             int clip1, int clip2, int clip3, int clip4) {
        // With mask -2, readHeader pops every flag bit except 0x1, which names the object below.
        this.readHeader(vm);

        if ((flags & 0x1) != 0) {
            String path = vm.popString();
            // setChild deep-copies the fetched object, so the shared template is never changed by
            // updates.
            this.setChild(context.owner.getObject(path));
        }

        Object content = this.content;
        if (content != null &&
          Widget.updateTree(content, vm, offsetX, offsetY, updateFlag, clip1, clip2, clip3, clip4)) {
            // A nested widget that asks to be replaced is swapped for its own content here, as in
            // Widget.update.
            this.content = ((Widget)content).content;
        }

        // Returning true makes updateTree or Widget.update replace this widget with its content.
        return true;
    }

    public int getMask() {
        return -2;
    }
}
