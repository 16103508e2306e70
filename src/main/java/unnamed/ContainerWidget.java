/*
 * Hands a popped ProtocolHandler the widget's load, release and paint events, around the base
 * behaviour. The handler is popped before super.load sets the position. It is notified before the
 * children paint, so children appear over whatever it draws.
 */
package unnamed;

// load / release / paint を ProtocolHandler に委ねる widget
public class ContainerWidget extends Widget {
    
    public ProtocolHandler animation;

    public ContainerWidget(ElementGroup context, int flag, int index) {
        super(context, flag, index);
		this.animation = null;
    }

    public Widget copy() {
        return new ContainerWidget(this.context, this.flags, this.styleIndex);
    }

    public int getMask() {
        // Bit 0x1 is kept out of readHeader's mask, although load pops the handler
        // unconditionally.
        return -2;
    }

    public void load(ScriptVm vm, int offsetX, int offsetY) {
		// handler を取り出し、あれば座標を渡す
		this.animation = vm.popCodec();
		if(this.animation != null) {
			this.animation.onLoad(this, offsetX, offsetY);
		}

		// The base load only copies offsetX/offsetY into posX/posY, so the handler is given the
		// offsets rather than final fields.
		super.load(vm, offsetX, offsetY);
	}

	public void release(ScriptVm vm) {
		if(this.animation != null) {
            // The base release is a no-op, so not calling super loses nothing.
            this.animation.onRelease(this);
		}
	}

    public void paint(Object graphics_) {
		if(this.animation != null) {
			this.animation.onPaint(graphics_);
		}
        super.paint(graphics_);
	}
}
