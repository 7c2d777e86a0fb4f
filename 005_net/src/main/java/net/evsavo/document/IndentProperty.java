/*
 * Holds a paragraph's first-line, left and right indents as three independently settable
 * IntProperty values. It combines them for inheritance, equality, hashing and the per-line indent
 * width.
 */
package net.evsavo.document;

/**
 * Indent property holding the first line, left and right indents.
 */
public class IndentProperty extends Property {

    private IntProperty first;
    private IntProperty left;
    private IntProperty right;

    public IndentProperty() {
        first = new IntProperty();
        left = new IntProperty();
        right = new IntProperty();
    }

    /**
     * Deep copy: each component gets its own IntProperty holding ip's value and set flag, so later
     * changes to one object never reach the other.
     */
    public IndentProperty(IndentProperty ip) {
        first = new IntProperty(ip.first);
        left = new IntProperty(ip.left);
        right = new IntProperty(ip.right);
    }

    public IntProperty getFirst() {
        return first;
    }

    public IntProperty getLeft() {
        return left;
    }

    public IntProperty getRight() {
        return right;
    }

    /**
     * If any component of the source is set, bit 0x800 is added to the mode for all three
     * assignments, so every component is treated alike even when only one was set on the source.
     */
    public void assign(IndentProperty from, int mode) {
        if (from.isSet())
            mode |= 0x800;
        first.assign(from.first, mode);
        left.assign(from.left, mode);
        right.assign(from.right, mode);
    }

    @Override
    public void reset() {
        first.reset();
        left.reset();
        right.reset();
    }

    @Override
    public boolean isSet() {
        // True as soon as at least one of the three components is set.
        return first.isSet() || left.isSet() || right.isSet();
    }

    /**
     * Compares values only, not set flags, so an indent never set (default 0) also counts as zero.
     */
    public boolean isZero() {
        return first.getValue() == 0 && left.getValue() == 0 && right.getValue() == 0;
    }

    /**
     * Returns the width of the indents for the given line.
     * @param first true if we are on the first line of the paragraph.
     * @return the width that needs to be indented for the line.
     */
    public int getLineIndentWidth(boolean first) {
        // The parameter shadows the field, hence this.first below; right is always added, e.g.
        // right=100, first=200, left=50 gives 300 for the first line and 150 for the others.
        if (first)
            return (right.getValue() + this.first.getValue());
        return (right.getValue() + left.getValue());
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndentProperty that = (IndentProperty)o;

        if (!first.equals(that.first)) return false;
        if (!left.equals(that.left)) return false;
        if (!right.equals(that.right)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;
        result = first.hashCode();
        result = 31 * result + left.hashCode();
        result = 31 * result + right.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "{first:" + first.getValue() + ",left:" + left.getValue() + ",right:" + right.getValue() + '}';
    }
}
