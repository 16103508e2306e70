/*
 * Node in a style chain: an id, an int array of values that Widget.readStyleArray fills, a group
 * id, the owning ElementGroup and an optional parent. find walks the chain by id and hasValue
 * scans the values. copy rebuilds the chain with fresh, zeroed arrays.
 */
package unnamed;

public final class Style {

    private static final int[] EMPTY = new int[0];

    private final int id;
    public final int[] values;
    public final int groupId;
    public final ElementGroup owner;
    private final Style parent;

    public static Style create(int id, int size, int groupId, ElementGroup owner, Style parent) {
        // Every zero-size style shares one empty array, which is safe because it has no elements
        // to write.
        int[] values = size != 0 ? new int[size] : Style.EMPTY;
        return new Style(id, values, groupId, owner, parent);
    }

    private Style(int id, int[] values, int groupId, ElementGroup owner, Style parent) {
        this.id = id;
        this.values = values;
        this.groupId = groupId;
        this.owner = owner;
        this.parent = parent;
    }

    // style チェーンのコピー（groupId が 0 で親もなければ自身を共有）
    public Style copy() {
        Style p = parent != null ? parent.copy() : null;
        // The copy's values are a new zeroed array of the same length, not the old contents;
        // readStyleArray refills them.
        return groupId == 0 && p == null ? this : Style.create(id, values.length, groupId, owner, p);
    }

    // values に指定値が含まれるか
    public boolean hasValue(int value) {
        int[] v = this.values;
        // Linear scan from the end; duplicates do not matter, since any match returns true.
        for (int i = v.length; --i >= 0; ) {
            if (value == v[i]) {
                return true;
            }
        }
        return false;
    }

    // 自身または前置チェーンから nameKey 一致の style を検索
    public Style find(int nameKey) {
        // The nearest match wins: this style's id is checked before any parent's.
        return nameKey == id ? this : parent != null ? parent.find(nameKey) : null;
    }
}
