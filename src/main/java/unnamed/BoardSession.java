/*
 * Keeps one session's state around a widget view and registered element groups. activate updates
 * the view tree, may swap the view for its content, runs the selected primary group at its slot
 * and stores the popped int in result. deactivate clears result and pending, renders the tree and
 * clears active. paint, findCell and findRegion delegate to the view tree and do nothing or return
 * null while view is null.
 */
package unnamed;

import java.util.Hashtable;

public final class BoardSession {
	
	//----------
	// state
	//----------
	
	public final ListVariable context;
	public final Object tag;
	public final int id;
	public Object view;
	public ElementGroup target;
	public BoardSession partner;
	public boolean active;
	public int result;
	public Object pending;
	
	private ElementGroup primary;
	private int slot;
	/**
	 * Each value is a two-element array, the guard at index 0 for findPrimary and the handler at
	 * index 1 for findSecondary; registering a key again replaces its pair.
	 */
	private Hashtable registry = new Hashtable();
	
	public BoardSession(final ListVariable context, final Object tag, final int id) {
		this.context = context;
		this.tag = tag;
		this.id = id;
	}
	
	public void setSelection(ElementGroup primary, int slot, ElementGroup target) {
		
		this.primary = primary;
		this.slot = slot;
		this.target = target;
	}
	
	public void register(String key, ElementGroup guard, ElementGroup handler) {
		
		registry.put(key, new ElementGroup[] {guard, handler});
	}
	
	public ElementGroup findSecondary(String name) {
		
		ElementGroup[] pair = (ElementGroup[])registry.get(name);
		if (pair != null) {
			return pair[1];
		} else {
			return null;
		}
	}
	
	public ElementGroup findPrimary(String name) {
		
		ElementGroup[] pair = (ElementGroup[])registry.get(name);
		if (pair != null) {
			return pair[0];
		} else {
			return null;
		}
	}
	
	public void activate(ScriptVm vm, int offsetX, int offsetY, int viewWidth, int viewHeight) {
		
		// update the view; it may hand over to its content
		if ((view != null) && Widget.updateTree(view, vm, 0, 0, true, offsetX, offsetY, viewWidth, viewHeight)) {
			
			// A true return from updateTree makes the view's content the new view, so later calls
			// work on that content.
			view = ((Widget)view).content;
		}
		
		// run the selected group
		if (primary != null) {
			ScriptVm cx = vm.execute(primary, slot);
			// result changes only when a primary group is set; otherwise it keeps its last value.
			result = cx.popInt();
		}
		
		active = true;
	}
	
	public void deactivate(ScriptVm vm, int offsetX, int offsetY, int viewWidth, int viewHeight) {
		
		result = 0;
		pending = null;
		
		if (view != null) {
			Widget.renderTree(view, vm, true, offsetX, offsetY, viewWidth, viewHeight);
		}
		active = false;
	}
	
	public void paint(Object graphics) {
		
		if (view != null) {
			Widget.paintTree(view, graphics);
		}
	}
	
	public Widget findCell(int nameKey, int value) {
		
		if (view != null) {
			return Widget.findTree(view, nameKey, value);
		}
		return null;
	}
	
	public Widget findRegion(int x, int y, int visibleLeft, int visibleTop, int visibleRight, int visibleBottom) {
		
		if (view != null) {
			return Widget.findHitTree(view, x, y, visibleLeft, visibleTop, visibleRight, visibleBottom);
		}
		return null;
	}
}
