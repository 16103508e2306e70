/*
 * Holds one script value or a flat array of values of type 0 (int), 1 (string), 2 (boolean) or 4
 * (ProtocolHandler), and moves it between itself and a ScriptVm stack. write pushes the value and
 * read pops into it. For arrays, both first pop the element position through readIndex. create
 * returns a ListVariable when its flag is set, and an array built with that flag holds one scalar
 * ListVariable per element.
 */
package unnamed;

// -----------------------------------------
// Value types
// ----------------------

public class Variable {

	public static final Object falseValue = ScriptVm.FALSE_TOKEN;
	public static final Object trueValue = ScriptVm.TRUE_TOKEN;

	/**
	 * Null for a scalar; otherwise the size of each dimension, and their product is the length of
	 * the flat array in value.
	 */
	public final int[] dims;
	public final int type;

	/**
	 * A scalar int keeps its number in intValue while value stays null. Other scalars keep theirs
	 * in value, booleans as the shared tokens, whereas boolean arrays use a plain boolean[].
	 */
	public Object value;
	public int intValue;


	// ----------------------
	// ctor
	// ----------------------

	public static Variable create(int type, boolean linked) {
		return create(null, type, linked);
	}

	public static Variable create(int[] dims, int type, boolean linked) {
		return (!linked) ? (new Variable(dims, type, /*linked=*/false)) : new ListVariable(dims, type);
	}

	public Variable(int[] dims, int type, boolean linked) {
		this.dims = dims;
		this.type = type;

		if (dims != null) {
			// Multiplies all sizes, so dims {3, 4} gives 12 slots. dims needs at least one entry.
			int count = dims[0];
			for (int i = dims.length; --i > 0; ) {
				count *= dims[i];
			}
			
			if (linked) {
				// container of lists
				ListVariable[] c = new ListVariable[count];
				for (int i = c.length; --i >= 0; ) {
					c[i] = new ListVariable(/*dims=*/null, type);
				}

				value = c;
			}
			else {
				// container of items
				switch (type) {
				case 0:
					value = new int[count];
					break;
				case 2:
					value = new boolean[count];
					break;
				case 1:{
					// container
					String[] c = new String[count];
					value = c;

					// String elements start as empty strings rather than null, matching the scalar
					// default and reset.
					for (int i = c.length; --i >= 0; ) {
						c[i] = "";
					}
					break;
				}
				case 4:
					value = new ProtocolHandler[count];
					break;
				default:
					throw new RuntimeException();
				}
			}
		}
		else {
			// a single item
			switch (type) {
			case 0:
				value = null;
				break;

			case 2:
				value = falseValue;
				break;

			case 1:
				value = "";
				break;
				
			case 4:
				value = null;
				break;
			
			default:
				throw new RuntimeException();
			}
		}
	}


	// ----------------------
	// accessors
	// ----------------------

	public final boolean isArray() {
		return dims != null;
	}
	
	public boolean isComposite() {
		return false;
	}
	
	public String getString() {
		return (String)value;
	}

	public final void write(ScriptVm vm) {
		if (dims == null) {
			writeDirect(vm);
		}
		else {
			writeIndexed(vm, readIndex(vm));
		}
	}
	
	public final void read(ScriptVm vm) {
		if (dims == null) {
			readDirect(vm);
		}
		else {
			readIndexed(vm, readIndex(vm));
		}
	}
	
	private void writeDirect(ScriptVm vm) {
		switch (type) {
		case 0:
			vm.pushInt(intValue);
			break;

		case 2:
			// Compares by identity with the shared true token.
			vm.pushBool(value == trueValue);
			break;
			
		case 1:
			vm.pushString((String)value);
			break;
			
		case 4:
			vm.pushCodec((ProtocolHandler)value);
			break;
		
		default:
			break;
		}
	}

	private void readDirect(ScriptVm vm) {
		switch (type) {
		case 0:
			intValue = vm.popInt();
			break;

		case 2:
			value = vm.popBool() ? trueValue : falseValue;
			break;
			
		case 1:
			value = vm.popString();
			break;

		case 4:
			value = vm.popCodec();
			break;
		
		default:
			break;
		}
	}
	
	private void writeIndexed(ScriptVm vm, int index) {
		switch (type) {
		case 0:
			vm.pushInt(((int[])value)[index]);
			break;
			
		case 2:
			vm.pushBool(((boolean[])value)[index]);
			break;
			
		case 1:
			vm.pushString(((String[])value)[index]);
			break;
			
		case 4:
			vm.pushCodec(((ProtocolHandler[])value)[index]);
			break;
		
		default:
			break;
		}
	}
	
	private void readIndexed(ScriptVm vm, int index) {
		switch (type) {
		case 0:
			((int[])value)[index] = vm.popInt();
			break;
			
		case 2:
			((boolean[])value)[index] = vm.popBool();
			break;
			
		case 1:
			((String[])value)[index] = vm.popString();
			break;
			
		case 4:
			((ProtocolHandler[])value)[index] = vm.popCodec();
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Pops the dimension count, then one index per dimension, first dimension first, and
	 * bounds-checks each. For dims {3, 4}, popping 2 and then 1 gives 2 + 1 * 3 = 5.
	 */
	public final int readIndex(ScriptVm vm) {
		int[] dims = this.dims;
		
		final int dimCount = vm.popInt();
		if (dimCount != dims.length) {
			throw new RuntimeException();
		}
		
		int index = vm.popInt();
		if (index < 0 || index >= dims[0]) {
			throw new ArrayIndexOutOfBoundsException(index);
		}

		// 1d: index
		// 2d: d1 x index2 + index1
		// 3d: d2 x d1 x index3 + d1 x index2 + index1
		int d = 1;
		for (int i = 1; i < dimCount; ++i) {
			final int index1 = vm.popInt();
			if (index1 < 0 || index1 >= dims[i]) {
				throw new ArrayIndexOutOfBoundsException(index1);
			}
			
			// d is the product of all earlier sizes, which is the stride of dimension i.
			d *= dims[i - 1];
			index += index1 * d;
		}
		
		return index;
	}
	
	/**
	 * Restores the defaults the constructor sets, except that a scalar int zeroes intValue. An
	 * array of lists resets every element list in turn.
	 */
	public final void reset() {
		if (dims == null) {
			// a single item
			switch (type) {
			case 0:
				intValue = 0;
				break;

			case 1:
				value = "";
				break;
				
			case 2:
				value = falseValue;
				break;

			case 4:
				value = null;
				break;
			}
		}
		else if (isComposite()) {
			// an array of lists
			Variable[] c1 = (Variable[])value;
			for (int i = c1.length; --i >= 0; ) {
				c1[i].reset();
			}
		}
		else {
			// a container with items
			switch (type) {
			case 0:
				int[] c2 = (int[])value;
				for (int i = c2.length; --i >= 0; ) {
					c2[i] = 0;
				}
				break;

			case 1:
				String[] c3 = (String[])value;
				for (int i = c3.length; --i >= 0; ) {
					c3[i] = "";
				}
				break;

			case 2:
				boolean[] c4 = (boolean[])value;
				for (int i = c4.length; --i >= 0; ) {
					c4[i] = false;
				}
				break;

			case 4:
				ProtocolHandler[] c5 = (ProtocolHandler[])value;
				for (int i = c5.length; --i >= 0; ) {
					c5[i] = null;
				}
				break;
			}
		}
	}

}
