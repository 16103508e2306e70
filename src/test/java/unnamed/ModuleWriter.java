package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Test helper: writes "ujbc" app modules and "uiepk" packages as UiModule.load and
 * UiModule.extractEntry read them. Code offset 0 holds an empty routine, so no handler starts
 * there. Variables are declared before functions, and functions before sessions, so that the
 * variable indices handed out match the order in which UiModule reads them.
 */
public final class ModuleWriter {
    /**
     * Type codes fit in three bits and are ORed into the low bits of typed opcodes, as in 0x48 |
     * type for store.
     */
    public static final int INT = 0, STR = 1, BOOL = 2, CODEC = 4, NONE = 7;

    private final Vector strings = new Vector();
    private final ByteArrayOutputStream code = new ByteArrayOutputStream();
    private final ByteArrayOutputStream vars = new ByteArrayOutputStream();
    private final ByteArrayOutputStream groups = new ByteArrayOutputStream();
    private final ByteArrayOutputStream objects = new ByteArrayOutputStream();
    private final ByteArrayOutputStream nodes = new ByteArrayOutputStream();
    private int varCount, groupCount, objectCount, nodeCount;
    private int root = -1;
    private final Vector pending = new Vector();

    public ModuleWriter() {
        // Byte 0 is an end, the empty routine at offset 0, so a handler address of 0 means none.
        code.write(0);
    }

    // ---- strings, variables and groups

    public int str(String s) {
        // Equal strings share one index.
        int i = strings.indexOf(s);
        if (i < 0) {
            strings.addElement(s);
            i = strings.size() - 1;
        }
        return i;
    }

    /** A plain variable (section 5), or with list true a session list variable (section 4). */
    public int var(int type, boolean list) {
        // Variables must come before functions and sessions so that their indices match UiModule's
        // reading order.
        if (groupCount + nodeCount > 0)
            throw new IllegalStateException("variables come first");
        // Tag 4 or 5, a count of 1, then the type.
        vars.write(list ? 4 : 5);
        compact(vars, 1);
        vars.write(type);
        return varCount++;
    }

    /** A plain array variable of the element type with the given dimensions. */
    public int array(int type, int... dims) {
        // Type 3 marks an array; the element type and the dimensions follow.
        int v = var(3, false);
        vars.write(type);
        compact(vars, dims.length);
        for (int i = 0; i < dims.length; i++)
            compact(vars, dims[i]);
        return v;
    }

    /** A local function group; returns {group index, first parameter's variable index}. */
    public int[] function(int returnType, int[] params, int codeAt) {
        if (nodeCount > 0)
            throw new IllegalStateException("functions come before sessions");
        groups.write(returnType);
        // Parameters take the next variable indices, so first is the index of the first parameter.
        int first = varCount;
        varList(groups, params);
        compact(groups, 0);
        compact(groups, codeAt);
        return new int[] { groupCount++, first };
    }

    private void varList(ByteArrayOutputStream out, int[] types) {
        compact(out, types.length);
        for (int i = 0; i < types.length; i++)
            out.write(types[i]);
        // Parameters use up variable indices just like declared variables.
        varCount += types.length;
    }

    /** The index that the next variable declared (or parameter) gets. */
    public int nextVar() {
        return varCount;
    }

    public void root(int codeAt) {
        root = codeAt;
    }

    /** A named object (section 7) that a ref widget copies; with name null, an anonymous one. */
    public void object(String name, Node... tree) {
        objects.write(name != null ? 0x10 : 0);
        if (name != null)
            compact(objects, str(name));
        tree(objects, tree);
        objectCount++;
    }

    // ---- sessions

    public final class Session {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /** The widget tree shown while the session is active. */
        public Session view(Node... tree) {
            out.write(1);
            tree(out, tree);
            return this;
        }

        /** Selection: code at delayAt (from 1) leaves the delay; the handler runs at handlerAt. */
        public Session selection(int delayAt, int handlerAt) {
            out.write(4);
            compact(out, delayAt);
            compact(out, 0);
            compact(out, handlerAt);
            return this;
        }

        /** Extension-event handler for "name::id" with parameters; guardAt 0 means no guard. */
        public int attribute(String name, int id, int guardAt, int[] params, int handlerAt) {
            out.write(5);
            compact(out, 1);
            compact(out, str(name));
            compact(out, id);
            compact(out, guardAt);
            int first = varCount;
            varList(out, params);
            compact(out, 0);
            compact(out, handlerAt);
            return first;
        }
    }

    /** A session of the int list variable listVar, shown while the variable equals id. */
    public Session session(int listVar, int id) {
        Session s = new Session();
        nodeCount++;
        // listVar must be below 128 so that its compact form takes one byte, because build cuts
        // the heads into 6-byte slices.
        compact(nodes, listVar);
        nodes.write(4);
        // The id goes big-endian after the byte 4, and write keeps the low 8 bits of each shift.
        nodes.write(id >> 24);
        nodes.write(id >> 16);
        nodes.write(id >> 8);
        nodes.write(id);
        pending.addElement(s);
        return s;
    }

    // ---- widgets

    public static final class Node {
        final int type, flags, header;
        final Vector styles = new Vector();
        Node[] children = new Node[0];

        Node(int type, int flags, int header) {
            this.type = type;
            this.flags = flags;
            this.header = header;
        }

        /** A style: nameKey, the code that pushes its value strings, and its handler code. */
        public Node style(int nameKey, int size, int valuesAt, int handlerAt) {
            styles.addElement(new int[] { nameKey, size, valuesAt, handlerAt });
            return this;
        }

        public Node children(Node... c) {
            children = c;
            return this;
        }
    }

    /** A widget of the type createWidget knows, whose header code at headerAt pushes its fields. */
    public static Node widget(int type, int flags, int headerAt) {
        return new Node(type, flags, headerAt);
    }

    private void tree(ByteArrayOutputStream out, Node[] roots) {
        Vector flat = new Vector();
        Vector parents = new Vector();
        flatten(roots, 0, flat, parents);
        compact(out, flat.size());
        for (int i = 0; i < flat.size(); i++) {
            Node w = (Node) flat.elementAt(i);
            int parent = ((Integer) parents.elementAt(i)).intValue();
            out.write(w.type);
            // The parent is stored as the distance back. A child at index i under the node at
            // 1-based index p gets i + 1 - p, so a root's first child gets 1; 0 means top level.
            compact(out, parent == 0 ? 0 : i + 1 - parent);
            compact(out, w.flags);
            // The header address is written only when some flag is set.
            if (w.flags != 0)
                compact(out, w.header);
            compact(out, w.styles.size());
            for (int s = 0; s < w.styles.size(); s++) {
                int[] st = (int[]) w.styles.elementAt(s);
                out.write(st[0]);
                compact(out, st[1]);
                // A style with no values has no value code address.
                if (st[1] != 0)
                    compact(out, st[2]);
                compact(out, 0);
                compact(out, st[3]);
            }
        }
    }

    private static void flatten(Node[] ws, int parent, Vector flat, Vector parents) {
        for (int i = 0; i < ws.length; i++) {
            flat.addElement(ws[i]);
            parents.addElement(new Integer(parent));
            // flat.size() right after adding is this node's 1-based index, which leaves 0 free for
            // no parent.
            flatten(ws[i].children, flat.size(), flat, parents);
        }
    }

    // ---- code

    public int at() {
        return code.size();
    }

    public ModuleWriter op(int... bytes) {
        for (int i = 0; i < bytes.length; i++)
            code.write(bytes[i]);
        return this;
    }

    public ModuleWriter pushInt(int v) {
        // Values from -128 to 127 fit the one-byte form; others take four big-endian bytes.
        if (v >= -128 && v < 128)
            return op(0x02, v);
        return op(0x01, v >> 24, v >> 16, v >> 8, v);
    }

    public ModuleWriter pushStr(String s) {
        // The string index is written as one byte here, so it must be below 256.
        return op(0x60, str(s));
    }

    public ModuleWriter pushBool(boolean b) {
        return op(b ? 0x03 : 0x04);
    }

    public ModuleWriter store(int var, int type) {
        // The variable index is written as one byte, so it must be below 256.
        return op(0x48 | type, var);
    }

    public ModuleWriter load(int var, int type) {
        return op(0x68 | type, var);
    }

    /** Builtin call; subop is the result type. */
    public ModuleWriter builtin(int index, int argc, int resultType) {
        // Index and argc are single bytes.
        return op(0xa8 | resultType, index, argc);
    }

    public ModuleWriter call(int group, int argc, int resultType) {
        return op(0x88 | resultType, group, argc);
    }

    /** Protocol handler call: command and argument bytes, then the handler's name. */
    public ModuleWriter handler(String name, int command, int arg) {
        return op(0xc8, command, arg, str(name));
    }

    public ModuleWriter end() {
        return op(0);
    }

    // ---- common pieces

    /** A box at x, y with a fill colour (black border). */
    public Node box(int x, int y, int w, int h, int fill) {
        int at = at();
        pushInt(x).pushInt(y).pushInt(w).pushInt(h).pushInt(fill).end();
        return widget(2, 0x2f, at);
    }

    /** A one-line black text. */
    public Node text(String s, int x, int y) {
        int at = at();
        pushStr(s).pushInt(x).pushInt(y).pushInt(0xff000000).end();
        return widget(0, 0x0f, at);
    }

    /** Adds a style whose handler runs at handlerAt; key (may be null) is its one value. */
    public Node on(Node w, int nameKey, String key, int handlerAt) {
        if (key == null)
            return w.style(nameKey, 0, 0, handlerAt);
        int at = at();
        pushStr(key).end();
        return w.style(nameKey, 1, at, handlerAt);
    }

    /** A soft-key label (input widget kind 5) whose handler runs on key. */
    public Node label(String label, String key, int handlerAt) {
        int at = at();
        pushStr(label).end();
        return on(widget(5, 1, at), 0, key, handlerAt);
    }

    /** Code: sets the int list variable to v, which shows its session v. */
    public ModuleWriter show(int listVar, int v) {
        return pushInt(v).store(listVar, INT);
    }

    /** Code: prefetches "out/" + the string on the stack, so the server sees what was computed. */
    public ModuleWriter report() {
        // "out/" is pushed last so builtin 0 joins it in front: "t4547" becomes "out/t4547".
        return pushStr("out/").builtin(0, 2, STR).builtin(12, 1, NONE);
    }

    // ---- output

    public byte[] build() throws IOException {
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        // Section tags are 10 for strings and 16 for code; the variables follow with their own
        // tags, 4 and 5.
        section.write(10);
        compact(section, strings.size());
        DataOutputStream ds = new DataOutputStream(section);
        for (int i = 0; i < strings.size(); i++)
            ds.writeUTF((String) strings.elementAt(i));
        section.write(16);
        compact(section, code.size());
        code.writeTo(section);
        vars.writeTo(section);
        // Empty sections are left out.
        if (objectCount > 0) {
            section.write(7);
            compact(section, objectCount);
            objects.writeTo(section);
        }
        if (groupCount > 0) {
            section.write(6);
            compact(section, groupCount);
            groups.writeTo(section);
        }
        if (root >= 0) {
            section.write(8);
            compact(section, root);
        }
        if (nodeCount > 0) {
            section.write(9);
            compact(section, nodeCount);
            byte[] heads = nodes.toByteArray();
            // each head is the list index (one byte here) and a 5-byte sized int
            for (int i = 0; i < nodeCount; i++) {
                // Six bytes per head: the list index byte, the byte 4 and four bytes of id.
                section.write(heads, i * 6, 6);
                ((Session) pending.elementAt(i)).out.writeTo(section);
                // A 0 ends each session's records.
                section.write(0);
            }
        }
        // A 0 ends the section list.
        section.write(0);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeInt(0x756a6263);
        out.write(new byte[] { 3, 0, 0, 0 });
        out.writeUTF("Copyright Example Software Inc.");
        out.write(1);
        section.writeTo(out);
        out.write(0);
        return bo.toByteArray();
    }

    /** A "uiepk" package; main is the index of the entry loaded when no name is given. */
    public static byte[] pack(int main, String[] names, byte[][] entries) throws IOException {
        ByteArrayOutputStream fat = new ByteArrayOutputStream();
        compact(fat, names.length);
        DataOutputStream fs = new DataOutputStream(fat);
        int offset = 0;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            compact(fat, i);
            fs.writeUTF(names[i]);
            compact(fat, offset);
            compact(fat, entries[i].length);
            compact(fat, 0);
            data.write(entries[i]);
            // Offsets run on, so entries of 10 and 20 bytes get offsets 0 and 10.
            offset += entries[i].length;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeInt(-2097522253);
        compact(out, 0);
        compact(out, 65536);
        compact(out, 0);
        compact(out, main);
        out.writeUTF("");
        // entry offsets count from the start of the file table
        byte[] table = fat.toByteArray();
        // The table's length goes first so that a reader can find where the data starts.
        compact(out, table.length);
        out.write(table);
        data.writeTo(out);
        return bo.toByteArray();
    }

    /** Big-endian base-128, as UiModule.readCompactInt reads it. */
    static void compact(java.io.OutputStream out, int v) {
        try {
            // Groups of 7 bits, most significant first, with 0x80 on all but the last: 300 = 2 *
            // 128 + 44 is written 0x82 0x2c. Starting at shift 28 allows five bytes, which any
            // negative value takes.
            int shift = 28;
            while (shift > 0 && (v >>> shift) == 0)
                shift -= 7;
            for (; shift > 0; shift -= 7)
                out.write(0x80 | ((v >>> shift) & 0x7f));
            out.write(v & 0x7f);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes the stub app module that stubs/ serves: java -cp target/test-classes unnamed.ModuleWriter FILE */
    public static void main(String[] args) throws IOException {
        FileOutputStream out = new FileOutputStream(args[0]);
        out.write(stubApp());
        out.close();
    }

    /**
     * The stub app: a white screen with a text, a box and an oval; key 5 switches the text and
     * the box colour, and the Exit soft key goes back, which ends the app.
     */
    public static byte[] stubApp() throws IOException {
        ModuleWriter m = new ModuleWriter();
        // Two list variables: screen picks the whole view, and page picks which text and box show.
        int screen = m.var(INT, true);
        int page = m.var(INT, true);
        int background = m.at();
        m.pushInt(0).pushInt(0).pushInt(176).pushInt(176).end();
        int exitLabel = m.at();
        m.pushStr("Exit").end();
        int exitKey = m.at();
        m.pushStr("F1").end();
        int exit = m.at();
        m.builtin(7, 0, NONE).end();
        int key5 = m.at();
        m.pushStr("5").end();
        int toggle = m.at();
        // Flips page between 0 and 1, which shows the other page session.
        m.load(page, INT).pushInt(1).op(0x11).store(page, INT).end();
        Node[][] texts = new Node[2][];
        String[] words = { "Hello, press 5", "Key 5 pressed" };
        int[] colours = { 0xff3366cc, 0xffcc3333 };
        for (int i = 0; i < 2; i++) {
            int text = m.at();
            m.pushStr(words[i]).pushInt(10).pushInt(20).pushInt(0xff000000).end();
            int box = m.at();
            m.pushInt(10).pushInt(60).pushInt(70).pushInt(50).pushInt(0xff000000)
                .pushInt(colours[i]).end();
            // Here the set bits of each flags value match the values its header pushes: 0x0f has
            // four and 0x3f six, as 0x2f in box() has five.
            texts[i] = new Node[] { widget(0, 0x0f, text), widget(2, 0x3f, box) };
        }
        int oval = m.at();
        m.pushInt(95).pushInt(60).pushInt(70).pushInt(50).pushInt(0xff000000).pushInt(0xff33aa33)
            .end();
        int start = m.at();
        // Both list variables start at 0, which shows screen session 0 and page 0.
        m.pushInt(0).store(screen, INT).pushInt(0).store(page, INT).end();
        m.root(start);
        m.session(screen, 0).view(
            widget(2, 0x0f, background).style(0, 1, key5, toggle),
            widget(3, 0x3f, oval),
            widget(5, 0x01, exitLabel).style(0, 1, exitKey, exit));
        m.session(page, 0).view(texts[0]);
        m.session(page, 1).view(texts[1]);
        return m.build();
    }
}
