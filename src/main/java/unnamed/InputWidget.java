/*
 * Input element whose behaviour depends on kind. Kind 18 opens a URL resource and closes it on
 * release. Kind 5 holds only a label and reports style markers to the VM. Kinds 8 and 10 read a
 * label and a target variable and register the widget with the VM through setPage, which release
 * undoes with clearPage. Any other kind throws from getMask, and so fails on the first readHeader
 * with non-zero flags.
 */
package unnamed;

// 入力 widget
public final class InputWidget extends Widget {

    private final int kind;
    private final String baseUrl;
    public String label;
    public Variable target;
    private Counter ref;

    public InputWidget(int kind, ElementGroup context, int flag, int style, String baseUrl) {
        super(context, flag, style);

        this.kind = kind;
        this.baseUrl = baseUrl;
    }

    public Widget copy() {
        return new InputWidget(kind, context, flags, styleIndex, baseUrl);
    }

    public int getMask() {
        // Each mask excludes the low bits this kind's load handles itself, e.g. -32 leaves
        // 0x1..0x10 to load for kind 8.
        switch (kind) {
        case 5:
            return -2;
        case 8:
            return -32;
        case 10:
            return -64;
        case 18:
            return -2;
        default:
            throw new RuntimeException();
        }
    }

    public void load(ScriptVm vm, int offsetX, int offsetY) {
        int flags = this.flags;
        if (kind == 18) {
            // kind 18: URL のリソースを開く
            if ((flags & 0x1) != 0) {
                String path = vm.popString();
                // The widget passes itself as the second argument, and release passes the same
                // object when closing.
                this.ref = vm.openResource(ScriptVm.resolveUrl(baseUrl, path), this);
            }
            return;
        }
        if (kind == 5) {
            // kind 5: ラベル文字列のみ
            this.label = (flags & 0x1) != 0 ? vm.popString() : "";
            return;
        }

        // それ以外: ラベル、残りの bit、格納先変数を読んで vm に登録
        int hasLabel = 0;
        // The label flag is bit 0x10 for kind 8 and 0x20 for the others; it is cleared so popBits
        // below does not see it.
        if (kind == 8) {
            if ((flags & 0x10) != 0) {
                hasLabel = 1;
                flags ^= 0x10;
            }
        } else {
            if ((flags & 0x20) != 0) {
                hasLabel = 1;
                flags ^= 0x20;
            }
        }

        this.label = hasLabel != 0 ? vm.popString() : "";

        // XOR flips bit 0x1: a set bit is removed before popBits, while the target index below is
        // popped whatever the bit holds.
        vm.popBits(flags ^ 0x1);
        
        Variable target = this.context.owner.getVariable(vm.popInt());
        
        // 格納先は配列でない型 1 の変数に限る
        if (target.isArray() || target.type != 1) {
            // Any other variable type rejects the widget with an unchecked exception during load.
            throw new RuntimeException();
        }
        this.target = target;

        vm.setPage(this);
    }

    public void release(ScriptVm vm) {
        if (kind == 18) {
            if (ref != null) {
                vm.closeResource(ref, this);
                ref = null;
            }
            return;
        }
        else {
            // The label is dropped for every kind except 18; only kinds 8 and 10 also had a target
            // registered.
            label = null;

            if(kind != 5) {
                // target を外して vm に通知
                target = null;
                vm.clearPage(this);
            }
        }
    }

    public void readStyleArray(ScriptVm vm) {
        super.readStyleArray(vm);

        // Kind 5 checks the style markers right after its style values are read from the VM.
        if(kind == 5) {
            applyFlags(vm);
            return;
        }
    }

    public void afterRender(ScriptVm vm) {
      // Kind 5 repeats the check on render, after release has cleared the label.
      if(kind == 5) {
        applyFlags(vm);
      }
      super.afterRender(vm);
    }

    // style 値 -101 / -102 を含めば vm に 0 / 1 を通知
    private void applyFlags(ScriptVm vm) {
        Style s = getStyle(0);
        if (s == null) {
            return;
        }
        // Both markers can be present, in which case markDirty is called with 0 and then with 1.
        if (s.hasValue(-101)) {
            vm.markDirty(0);
        }
        if (s.hasValue(-102)) {
            vm.markDirty(1);
        }
    }
}
