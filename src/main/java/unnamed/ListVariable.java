/*
 * A variable that BoardSession nodes attach to, kept as a singly linked chain through each node's
 * partner field with the newest node first. find returns the node whose key matches the variable's
 * current value and checks the cached head before walking the chain. For an array declaration,
 * value instead holds one such scalar list per element.
 */
package unnamed;

// -----------------------------------------
// List variable
// ----------------------

public final class ListVariable extends Variable {
	
	// ----------------------
	// members
	// ----------------------

	// registration
	public BoardSession head;
	/**
	 * The most recently added node. Following partner walks back to older nodes and ends in null.
	 */
	private BoardSession tail;


	// ----------------------
	// ctor
	// ----------------------

	public ListVariable(int[] dims, int type) {
		super(dims, type, /*linked=*/true);
	}
	
	// ----------------------
	// accessors
	// ----------------------
	
	public boolean isComposite() {
		return true;
	}
	
	public void add(BoardSession node) {
		// Prepends the node by pointing it at the old newest node, so add needs no walk and the
		// chain runs in reverse add order.
		node.partner = tail;
		tail = node;
	}
	
	public void remove(BoardSession node) {
		if (head == node) {
			// unregister selected
			head = null;
		}
		
		// look for the previous
		BoardSession i;
		BoardSession n = null;
		// n trails one step behind i, so on a match it is the node whose partner must be relinked.
		// n stays null when the match is tail itself.
		for (i = tail; i != null; n = i, i = i.partner) {
			if (i == node) {
				break;
			}
		}
		
		if (i != null) {
			i = i.partner;
			if (n != null) {
				n.partner = i;
			}
			else {
				tail = i;
			}
		}

		// The node is detached even when it was not in the chain.
		node.partner = null;
	}

	public BoardSession find() {
		BoardSession head = this.head;
		BoardSession r;

		// Types 0, 1 and 2 compare by int, by equals and by identity respectively, and any other
		// type throws. Each case returns null when the whole chain holds no match.
		switch (type) {
		
		case 0:
			if (head == null || intValue != head.id) {
				for (r = tail; r != null; r = r.partner) {
					if (intValue == r.id) {
						break;
					}
				}
			}
			else {
				r = head;
			}
			
			return r;
		
		case 1:
			if (head == null || !value.equals(head.tag)) {
				for (r = tail; r != null; r = r.partner) {
					if (value.equals(r.tag)) {
						break;
					}
				}
			}
			else {
				r = head;
			}
			
			return r;
		
		case 2:
			// Identity works here because boolean values are the shared true and false tokens.
			if (head == null || value != head.tag) {
				for (r = tail; r != null; r = r.partner) {
					if (value == r.tag) {
						break;
					}
				}
			}
			else {
				r = head;
			}
			
			return r;
		
		default:
			throw new RuntimeException();
		}
	}

	public ListVariable readElement(ScriptVm vm) {
		return get(readIndex(vm));
	}
	

	public ListVariable get(int index) {
		// Valid only for an array declaration, whose value is the ListVariable[] built by the
		// Variable constructor.
		return ((ListVariable[])value)[index];
	}
	
}
