/*
 * Loads a compiled UI module from a sectioned binary stream into tables of strings, variables,
 * groups, objects and nodes, and can also pull one entry out of a packed archive. load checks the
 * header and hands sections 1 and 2 to readSection, which dispatches on tagged subsections and
 * skips unknown ones by their length prefix. Variables, groups and objects each carry a link mode:
 * shared names go into this module's tables, and bound names are looked up in ancestor modules
 * through parent. Groups hold no variables themselves but address a slot range in values, so every
 * reader appends to values in stream order. readValue rebuilds widget trees from a flat,
 * parent-relative list and uses static scratch arrays.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// -----------------------------------------
// Module
// ----------------------

public final class UiModule {
	
	public final String name;
	public final UiModule parent;
	/**
	 * The name under which the parent's children table holds this module. addChild requires it to
	 * be unique and, as a Hashtable key, non-null.
	 */
	public final String key;
	public final int flags;
	
	public boolean loaded;
	public boolean ready;
	public byte[] data;

	private String[] strings;
	/**
	 * Holds all variables in read order. Groups address them by slot index, so entries are only
	 * ever appended.
	 */
	private final Vector values = new Vector(0);
	private ElementGroup[] groups;

	public BoardSession[] nodes;
	

	/**
	 * Only entries read with link mode 16 (shared) are stored here, and descendant modules look
	 * them up by name when binding.
	 */
	private final Hashtable variablesByName = new Hashtable();
	private final Hashtable groupsByName = new Hashtable();
	private final Hashtable objectsByName = new Hashtable();

	private final Hashtable children = new Hashtable();

	public ElementGroup rootGroup;
	

	public UiModule(String module) {
		this(module, null, null, 0);
	}
	
	public UiModule(String module, UiModule parent, String key, int flags) {
		this.name = module;
		this.parent = parent;
		this.key = key;
		this.flags = flags;
	}

	public Enumeration getChildren() {
		return children.elements();
	}
	
	public void addChild(UiModule m) {
		// A child must be built with this module as its parent. A duplicate key throws, but only
		// after put has already replaced the earlier child.
		if (m.parent != this) {
			throw new RuntimeException();
		}
		if (children.put(m.key, m) != null) {
			throw new RuntimeException();
		}
	}
	
	public UiModule removeChild(String key) {
		return (UiModule)children.remove(key);
	}
	

	public String getString(int index) {
		return strings[index];
	}
	
	public Variable getVariable(int index) {
		return (Variable)values.elementAt(index);
	}
	
	public ListVariable getListVariable(int index) {
		return (ListVariable)values.elementAt(index);
	}
	
	public ElementGroup getGroup(int index) {
		return groups[index];
	}
	

	public Object getObject(String name) {
		return objectsByName.get(name);
	}
	
	// -----------------------------------------
	// load
	// ----------------------
	
	public static void load(UiModule m, DataInputStream in) throws IOException {
		// Rejects any stream whose leading int differs, and reads only format 3.
		if (1969906275 != in.readInt()) {
			throw new IOException("ujbc");
		}
		
		if (3 != in.readUnsignedByte()) {
			throw new IOException("version");
		}
		
		// reserved
		if (in.skipBytes(3) != 3) {
			throw new IOException((String)null);
		}

		// A fixed UTF string must follow the reserved bytes exactly.
		if (!"Copyright Example Software Inc.".equals(in.readUTF())) {
			throw new IOException("Copyright Example Software Inc.");
		}
		
		// sections end with 0
		for (int section = in.readUnsignedByte(); section != 0; section = in.readUnsignedByte()) {
			// Tags 1 and 2 hold a body that readSection parses up to its own 0 terminator. Other
			// tags are skipped by their length prefix, so unknown sections don't stop loading.
			switch (section) {
				case 1:
				case 2:
					m.readSection(in);
					break;
				default:
					skipBlock(in);
					break;
			}
		}
	}
	
	private static void skipBlock(DataInputStream in) throws IOException {
		// A short skip at the end of the stream becomes an IOException.
		int bytes = readCompactInt(in);
		if (bytes != in.skipBytes(bytes)) {
			throw new IOException((String)null);
		}
	}
	

	private void readSection(DataInputStream in) throws IOException {
		UiModule scope = this;
		int count;

		// A default group (index 0, no slots, return type 7) that is handed to every object and
		// node read in this section.
		ElementGroup m = new ElementGroup(scope, 0);
		
		for (int section = in.readUnsignedByte(); section != 0; section = in.readUnsignedByte()) {
			switch (section) {
				case 4:
				case 5:
					count = readCount(in);
					for (int i = 0; i < count; ++i) {
						// With tag 4 the flag reaches Variable.create as its linked argument, so
						// those variables become ListVariable instances that nodes can attach to.
						// Tag 5 gives plain variables.
						scope.readVariable(in, section == 4);
					}
					break;
					
				case 6:
					count = readCount(in);
					Vector groupList = new Vector(0);
					for (int i = 0; i < count; ++i) {
						groupList.addElement(scope.readGroup(in));
					}
					// Replaces any earlier group table; getGroup indexes this array.
					scope.groups = new ElementGroup[groupList.size()];
					groupList.copyInto(scope.groups);
					break;
				
				case 7:
					count = readCompactInt(in);
					for (int i = 0; i < count; ++i) {
						scope.readObject(in, m);
					}
					break;
					
				case 8:
					scope.rootGroup = new ElementGroup(scope, readCompactInt(in));
					break;
				
				case 9:
					count = readCount(in);

					Vector nodeList = new Vector(0);
					for (int i = 0; i < count; ++i) {
						nodeList.addElement(scope.readNode(in, m));
					}
					// nodes is rebuilt from each tag 9 block, and every node refers to a variable
					// slot that must already have been read.
					scope.nodes = new BoardSession[nodeList.size()];
					nodeList.copyInto(scope.nodes);
					
					break;
					
				case 10:
					count = readCount(in);
					// The string table must come before any subsection that names strings, because
					// stringAt throws until it is set.
					Vector stringList = new Vector(0);
					for (int i = 0; i < count; ++i) {
						stringList.addElement(in.readUTF());
					}
					String[] table = new String[stringList.size()];
					stringList.copyInto(table);
					scope.strings = table;
					break;
					
				case 16:
					scope.data = readBytes(in, readCount(in));
					break;
					
				default:
					skipBlock(in);
					break;
			}
		}
		
	}
	
	private void skipValue(DataInputStream in) throws IOException {
		// Despite its name, this reads a full variable declaration and appends it to values, which
		// is what gives group ranges their slots.
		readVariable(in, /*readonly=*/false);
	}

	private void readVariable(DataInputStream in, boolean readonly) throws IOException {
		String id = null;
		int[] dims = null;
		Variable var = null;
		
		// bits 4-5: 0 anonymous, 16 shared, 32 bound; bits 0-2: type
		final int v = in.readUnsignedByte();
		final int linked = v & 0x30;
		final int type = v & 7;
		
		switch (type) {
		case 0:
		case 2:
		case 1:
		case 4:
			if (linked != 0) {
				id = stringAt(readCompactInt(in));
			}
			
			// A bound variable must already exist under id in some ancestor, be scalar and have
			// the same type. The found object itself is appended, so both modules share it.
			if (linked == 32) {
				// bound
				var = findVariable(id);
				
				if (var == null || var.isArray() || var.type != type) {
					throw new RuntimeException();
				}
			}
			else {
				// local or anonymous
				var = Variable.create(type, readonly);
			}
			
			break;

		case 3:
			// An array declaration carries the element type, then a dimension count and each size,
			// all before the optional name.
			int elementType = in.readUnsignedByte();
			dims = new int[readCount(in)];
			for (int i = 0; i < dims.length; ++i) {
				dims[i] = readCount(in);
			}

			if (linked != 0) {
				id = stringAt(readCompactInt(in));
			}

			if (linked == 32) {
				// bound
				var = findVariable(id);
				
				if (var == null || !var.isArray() || var.type != elementType) {
					throw new RuntimeException();
				}
				
				int[] varDims = var.dims;
				if (dims.length != varDims.length) {
					throw new RuntimeException();
				}
				
				// A bound array must match the ancestor's dimensions exactly, one size at a time.
				for (int i = dims.length; --i >= 0; ) {
					if (dims[i] != varDims[i]) {
						throw new RuntimeException();
					}
				}
			}
			else {
				// local or anonymous
				var = Variable.create(dims, elementType, readonly);
			}
			
			break;

		default:
			throw new RuntimeException();
		}
		
		// Only shared (16) entries are registered by name, because bound (32) ones already belong
		// to an ancestor.
		if (linked == 16) {
			variablesByName.put(id, var);
		}
		// Every declaration takes the next slot whatever its link mode, which keeps slot numbers
		// aligned with stream order.
		values.addElement(var);
	}

	private Variable findVariable(String id) {
		Variable var;
		// The search starts at the parent, so names shared by this same module are never used for
		// binding, and the nearest ancestor wins.
		UiModule scope = parent;
		while (scope != null) {
			if ((var = (Variable)scope.variablesByName.get(id)) != null) {
				return var;
			}
			scope = scope.parent;
		}
		
		return null;
	}


	private ElementGroup readGroup(DataInputStream in) throws IOException {
		ElementGroup m;
		String id = null;
		
		final int v = in.readUnsignedByte();
		final int linked = v & 0x30;
		final int type = v & 7;
		
		switch (type) {
		case 0:
		case 2:
		case 1:
		case 7:
			if (linked != 0) {
				id = stringAt(readCompactInt(in));
			}
			
			if (linked == 32) {
				// bound
				m = findGroup(id);
				
				// For a bound group the stream gives only a parameter count and one type byte per
				// parameter. These are checked against the ancestor group's first list, and no
				// variables are created.
				final int n = readCompactInt(in);
				if (m == null || m.returnType != type || m.firstCount != n) {
					throw new RuntimeException();
				}
				
				for (int i = 0; i < n; ++ i) {
					int paramType = in.readUnsignedByte();
					if ((paramType & 7) != m.getHandle(i).type) {
						throw new RuntimeException();
					}
				}
			}
			else {
				// local or anonymous
				final int start = values.size();
				
				// list 1
				final int first = readCompactInt(in);
				for (int i = 0; i < first; ++i) {
					skipValue(in);
				}
				
				// list 2
				final int second = readCompactInt(in);
				for (int i = 0; i < second; ++i) {
					skipValue(in);
				}
				
				m = new ElementGroup(this, readCompactInt(in), start, first, second, type);
			}
			
			break;

		default:
			throw new RuntimeException();
		}
		
		if (linked == 16) {
			groupsByName.put(id, m);
		}
		return m;
	}

	private ElementGroup findGroup(String id) {
		ElementGroup m;
		UiModule scope = parent;
		
		while (scope != null) {
			if ((m = (ElementGroup)scope.groupsByName.get(id)) != null) {
				return m;
			}
			scope = scope.parent;
		}

		return null;
	}

	/**
	 * Reads a single variable list and wraps it as the second list, with an empty first list and
	 * return type 7.
	 */
	private ElementGroup readGroupRange(DataInputStream in) throws IOException {
		final int start = values.size();
		final int count = readCompactInt(in);
		for (int i = 0; i < count; ++i) {
			skipValue(in);
		}
		return new ElementGroup(this, readCompactInt(in), start, 0, count, 7);
	}
	
	private Object readObject(DataInputStream in, ElementGroup m) throws IOException {
		Object obj;
		String id = null;
		
		// Only the link-mode bits of the leading byte are used.
		final int linked = in.readUnsignedByte() & 0x30;

		if (linked != 0) {
			id = stringAt(readCompactInt(in));
		}
	
		if (linked == 32) {
			// bound
			obj = findObject(id);
			
			if (obj == null) {
				throw new RuntimeException();
			}
		}
		else {
			// local or anonymous
			if ((obj = readValue(in, m)) == null) {
				obj = new Object[0];
			}
		}

		// An anonymous object has no id and so no entry.
		if (id != null) {
			objectsByName.put(id, obj);
		}
		return obj;
	}

	private Object findObject(String id) {
		Object obj;
		UiModule scope = parent;
		
		while (scope != null) {
			if ((obj = scope.objectsByName.get(id)) != null) {
				return obj;
			}
			scope = scope.parent;
		}

		return null;
	}
	
	private BoardSession readNode(DataInputStream in, ElementGroup m) throws IOException {
		ListVariable listVar;
		Object value = null;
		int intValue1 = 0;
		
		// The stream names a ListVariable by slot. When that variable is an array, the node
		// attaches to the one element list chosen by the indices that follow.
		listVar = getListVariable(readCompactInt(in));
		int varType = listVar.type;
		
		if (listVar.isArray()) {
			int[] dims = listVar.dims;
			int nDims = readCompactInt(in);
			if (nDims != dims.length) {
				throw new RuntimeException();
			}
			
			int index = 0;
			int d = 1;
			// Flattens the indices with the first dimension varying fastest, as Variable.readIndex
			// does: for dims {3, 4} and indices 2 then 1, index = 2 + 1 * 3 = 5.
			for (int i = 0; i < nDims; ++i) {
				int index2 = readCompactInt(in);
				if (index2 < 0 || index2 >= dims[i]) {
					throw new ArrayIndexOutOfBoundsException(index2);
				}
				index += index2 * d;
				d *= dims[i];
			}
			listVar = listVar.get(index);
			varType = listVar.type;
		}
		
		// The node's key matches what ListVariable.find compares: an int for type 0, a table
		// string for type 1, or one of the shared boolean tokens for type 2.
		switch (varType) {
		case 0:
			intValue1 = readSizedInt(in);
			break;
			
		case 1:
			value = stringAt(readCompactInt(in));
			break;
			
		case 2:
			value = in.readBoolean() ? trueMarker : falseMarker;
			break;
			
		default:
			throw new RuntimeException();
		}
		
		BoardSession node = new BoardSession(listVar, value, intValue1);

		// Optional node parts follow as tagged blocks until a 0 tag, and unknown tags are skipped
		// by length.
		for (int section = in.readUnsignedByte(); section != 0; section = in.readUnsignedByte()) {
			switch (section) {
			case 1:
				// subnodes
				node.view = readValue(in, m);
				break;
			case 3:
				skipObject(in, m);
				break;
			case 4:
				// observer
				final int flag = readCompactInt(in);
				// A nonzero flag passes the section's default group along with the flag, and zero
				// passes null. The range is read in both cases.
				node.setSelection(flag != 0 ? m : null, flag, readGroupRange(in));
				break;
			case 5:
				readAttributes(in, node);
				break;
			default:
				skipBlock(in);
				break;
			}
		}

		return node;
	}

	private Object readValue(DataInputStream in, ElementGroup m) throws IOException {
		// An empty count yields null and reads nothing more.
		int capacity = readCount(in);
		if (capacity == 0) {
			return null;
		}
		
		Widget[] items;
		int[] childCounts;
		int[] firstChild;
		int[] nextSibling;

		// ensure one preallocated item for the parent
		++capacity;

		// Trees of up to 11 items reuse the static arrays, which all modules share, while larger
		// trees get fresh arrays.
		if (capacity <= nodeCache.length) {
			items = nodeCache;
			childCounts = this.childCounts;
			firstChild = this.firstChild;
			nextSibling = this.nextSibling;
		}
		else {
			items = new Widget[capacity];
			childCounts = new int[capacity];
			firstChild = new int[capacity];
			nextSibling = new int[capacity];
		}

		// Slot 0 is the virtual root, whose children become the result.
		childCounts[0] = 0;
		int i;
		int type;
		
		for (i = 1; i < capacity; ++i) {
			type = in.readUnsignedByte();
			
			// relative to the parent position from the previous item
			int parentIndex = readCompactInt(in);
			// A delta of 0 means the root; otherwise the parent sits delta slots back, so item 5
			// with delta 2 has parent 3. Because a parent must come before its children, the
			// result is always a tree.
			if (parentIndex != 0) {
				parentIndex = i - parentIndex;
			}
			if (parentIndex < 0 || parentIndex >= i) {
				throw new IOException((String)null);
			}

			// create item
			items[i] = readChild(in, type, m);
			childCounts[i] = 0;
			++(childCounts[parentIndex]);

			// Each child is pushed onto the head of its parent's sibling chain, so the chain runs
			// from the last-read child to the first. A new item's firstChild is left stale, but it
			// is only followed when its childCount is nonzero.
			nextSibling[i] = firstChild[parentIndex];
			firstChild[parentIndex] = i;
		}

		return buildValue(items, childCounts, firstChild, nextSibling, 0);
	}
	
	/**
	 * Walks the children of index through the newest-first sibling chain and fills result from its
	 * end, so result keeps stream order. Nested children go into the widget's content. A node with
	 * exactly one child gets that widget directly instead of a one-element array.
	 */
	private Object buildValue(Widget[] items, int[] childCounts, int[] firstChild, int[] nextSibling, int index) {
		int size = childCounts[index];
		Object[] result = new Object[size];
		Widget item;
		int i;

		index = firstChild[index];
		i = size;
		while (--i >= 0) {
			item = items[index];
			items[index] = null;		// release
			result[i] = item;
			if (childCounts[index] != 0) {
				item.content = buildValue(items, childCounts, firstChild, nextSibling, index);
			}
			index = nextSibling[index];
		}
		
		if (result.length == 1) {
			return result[0];
		}
		
		return result;
	}

	private Widget readChild(DataInputStream in, int type, ElementGroup m) throws IOException {
		final int flags = readCompactInt(in);
		// The style index is present in the stream only when flags is nonzero.
		final int styleIndex = (flags != 0) ? readCompactInt(in) : 0;

		Widget r = ScriptVm.openWidget(type, m, flags, styleIndex, this);
		
		// A nonzero value gives the depth of a chain of styles that is read next.
		int value = readCompactInt(in);
		if (value != 0) {
			r.style = readStyle(in, value);
		}
		
		return r;
	}

	private Style readStyle(DataInputStream in, int depth) throws IOException {
		final int id = in.readUnsignedByte();		
		final int size = readCompactInt(in);
		final int groupId = (size != 0) ? readCompactInt(in) : 0;
		
		// Arguments are evaluated left to right, so this style's range is read from the stream
		// before any nested style. The chain ends when depth reaches 1.
		return Style.create(
				id,
				size,
				groupId,
				readGroupRange(in),
				(depth > 1) ? readStyle(in, depth - 1) : null);
	}

	private Object skipObject(DataInputStream in, ElementGroup handler) throws IOException {
		Object result = null;
		
		// valueHandlers
		for (int i = readCompactInt(in); --i >= 0; ) {
			// Each entry is a byte and one compact int, plus a second compact int when the first
			// is nonzero. They are read only to advance the stream.
			int section = in.readUnsignedByte();
			final int value1 = readCompactInt(in);
			final int value2 = (value1 != 0) ? readCompactInt(in) : 0;
		}
		
		return result;
	}


	private void readAttributes(DataInputStream in, BoardSession m) throws IOException {
		ElementGroup handler;
		ElementGroup guard;

		// attributes
		int count = readCompactInt(in);
		for (int i = 0; i < count; ++i) {
			final int attrId = readCompactInt(in);
			final int valueId = readCompactInt(in);
			final int guardIndex = readCompactInt(in);
			
			// A guard index of 0 means the attribute has no guard.
			if (guardIndex == 0) {
				guard = null;
			}
			else {
				guard = new ElementGroup(this, guardIndex);
			}
			
			handler = readRange(in);
			// Each attribute is registered on the node under a key built from its table string and
			// valueId, together with the optional guard and the handler range.
			m.register(ProtocolHandler.joinKey(getString(attrId), valueId), guard, handler);
		}
	}

	private ElementGroup readRange(DataInputStream in) throws IOException {
		final int start = values.size();

		// list 1
		final int first = readCompactInt(in);
		for (int i = 0; i < first; ++i) {
			skipValue(in);
		}
		
		// list 2
		final int second = readCompactInt(in);
		for (int i = 0; i < second; ++i) {
			skipValue(in);
		}
		
		// Has the same layout as a local group in readGroup, but the return type is fixed at 7.
		return new ElementGroup(this, readCompactInt(in), start, first, second, 7);
	}
	
	private String stringAt(int index) throws IOException {
		// Throws until the string table has been loaded.
		if (strings == null || index < 0 || index >= strings.length) {
			throw new IOException((String)null);
		}
		return strings[index];
	}
	
	private static int readCount(DataInputStream in) throws IOException {
		final int count = readCompactInt(in);
		if (count < 0) {
			throw new IOException((String)null);
		}
		return count;
	}
	
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		// Copies in chunks of at most 4096 bytes, so a large length claims no large buffer up
		// front. A zero length returns an empty array, and a stream that ends early makes
		// readFully throw EOFException.
		final byte[] buffer = new byte[Math.min(length, 4096)];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		while (length > 0) {
			final int n = Math.min(length, buffer.length);
			in.readFully(buffer, 0, n);
			out.write(buffer, 0, n);
			length -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Reads a length byte from 1 to 4, then that many big-endian bytes. The first byte is read
	 * signed, so the result is sign-extended: for length 2 and bytes 0xFF 0x38, -1 << 8 | 0x38 =
	 * -200.
	 */
	private static int readSizedInt(DataInputStream in) throws IOException {
		int size = in.readUnsignedByte();
		if (size == 0 || size > 4) {
			throw new RuntimeException();
		}
		
		int result = in.readByte();
		
		while (--size > 0) {
			result <<= 8;
			result |= (in.readByte() & 0xFF);
		}
		
		return result;
	}
	
	/**
	 * Big-endian base 128: each byte gives 7 bits, and a set top bit means another byte follows.
	 * For bytes 0x81 0x05 the result is (1 << 7) | 5 = 133, and a single byte yields 0 to 127.
	 */
	private static int readCompactInt(DataInputStream in) throws IOException {
		int v = in.readByte();
		int result = (v & 0x7F);
		while ((v & 0x80) != 0) {
			result <<= 7;
			v = in.readByte();
			result |= (v & 0x7F);
		}
		
		return result;
	}
	
	// -------------------------------------
	// variable cache
	// -----------------

	private static final Object falseMarker = ScriptVm.FALSE_TOKEN;
	private static final Object trueMarker = ScriptVm.TRUE_TOKEN;
	
	/**
	 * Sets the size of readValue's static scratch arrays and so bounds which trees avoid
	 * allocation.
	 */
	private static final int CACHE_SIZE = 12;
	private static final Widget[] nodeCache = new Widget[CACHE_SIZE];
	private static final int[] childCounts = new int[CACHE_SIZE];
	private static final int[] firstChild = new int[CACHE_SIZE];
	private static final int[] nextSibling = new int[CACHE_SIZE];

	/**
	 * Checks the archive header, then scans its entry table for the named entry, or for the main
	 * entry when the name is null or empty, and returns that entry's bytes. A header mismatch, a
	 * missing entry or a short skip ends in an IOException.
	 */
	public static byte[] extractEntry(DataInputStream inputStream, String entryName) throws IOException {
		if (-2097522253 != inputStream.readInt()) {
			throw new IOException("uiepk");
		}
		
		// reserved
		readCompactInt(inputStream);
		final int version = readCompactInt(inputStream);
		if (65536 != version) {
			throw new IOException("uiepk");
		}
		
		readCompactInt(inputStream);
		
		// main part index
		final int index = readCompactInt(inputStream);
		
		inputStream.readUTF();
		
		// fat offset
		final int fatOffset = readCompactInt(inputStream);
		
		// fat
		inputStream.mark(fatOffset);
		
		// The stream was marked just before this count, so reset returns here, and an entry's
		// bytes lie start + fatOffset bytes past this point.
		final int count = readCompactInt(inputStream);

		int entryIndex;
		if (entryName != null && entryName.length() != 0) {
			// -1 matches no loop index, so only matchesPath can select an entry.
			entryIndex = -1;
		}
		else {
			entryIndex = index;
		}
		
		for (int j = 0; j < count; ++j) {
			// id
			int id = readCompactInt(inputStream);
			
			// name
			String name = inputStream.readUTF();
			
			int start = readCompactInt(inputStream);
			int length = readCount(inputStream);
			int attributes = readCompactInt(inputStream);
			
			if (j == entryIndex || (entryIndex == -1 && matchesPath(entryName, name))) {
				inputStream.reset();
				start += fatOffset;
				// A short skip falls through to break and the IOException below.
				if (inputStream.skipBytes(start) == start) {
					return readBytes(inputStream, length);
				}
				break;
			}

		}

		throw new IOException("uiepk");
	}
	
	/**
	 * A path starting with '/' is compared with the whole name minus that slash; any other path is
	 * compared only with the name's last segment. So "b.txt" and "/dir/b.txt" both match
	 * "dir/b.txt", but "ir/b.txt" does not. Matching is case-sensitive, and path must be
	 * non-empty.
	 */
	private static final boolean matchesPath(String path, String name) {
		int nameStart;
		int start;
		
		if (path.charAt(0) == '/') {
			// skip '/'
			nameStart = 0;
			start = 1;
		}
		else {
			// no '/'
			nameStart = name.lastIndexOf('/') + 1;
			start = 0;
		}
		
		// The whole rest of the name must match, so a longer name that only begins with the path
		// is not taken.
		return name.length() - nameStart == path.length() - start
				&& name.regionMatches(false, nameStart, path, start, path.length() - start);
	}

}
