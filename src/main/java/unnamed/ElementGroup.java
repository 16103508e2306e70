/*
 * Describes a slice of the owning module's variable list: a start slot, then a first list and a
 * second list laid out one after the other. getHandle and write cover only the first list, while
 * resetVariables covers both.
 */
package unnamed;

public final class ElementGroup {
	
	public final UiModule owner;
	public final int index;
	

	private final int start;
	
	public final int firstCount;
	private final int secondCount;
	
	public final int returnType;
	
	
	public ElementGroup(UiModule scope, int index) {
		// An empty group with no slots and return type 7.
		this(scope, index, 0, 0, 0, 7);
	}
	
	public ElementGroup(UiModule scope, int index, int start, int first, int second, int returnType) {
		this.owner = scope;
		this.index = index;
		this.start = start;
		this.firstCount = first;
		this.secondCount = second;
		this.returnType = returnType;
	}

	public Variable getHandle(int index) {
		return owner.getVariable(start + index);
	}

	public void write(ScriptVm vm) {
		for (int i = start, limit = i + firstCount; i < limit; ++i) {
			// Pops from the VM into each first-list variable from slot start upward, so the value
			// on top of the stack lands in slot start.
			owner.getVariable(i).read(vm);
		}
	}

	// resets every variable of both lists
	public void resetVariables() {
		for (int i = start, limit = i + firstCount + secondCount; i < limit; ++i) {
			owner.getVariable(i).reset();
		}
	}

}
