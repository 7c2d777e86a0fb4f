package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.IndexFlagHolder;

/**
 * Wraps index and off information.
 */

public class ListIndexProperty implements Serializable
{

    /**
     * Sentinel value for no index - just use regular index
     */
    public static final ListIndexProperty NO_INDEX = new ListIndexProperty(-1);

    /**
     * -1 means no index; see NO_INDEX.
     */
    private int index;

    /**
     * True if the index is turned off.
     */
    private boolean off; // is index turned off?

    /**
     * Constructor requiring an initial index value.
     * Note off is false, so this assumes this index *isn't* in "off" status.
     *
     * @param index the index value
     */
    public ListIndexProperty(int index)
    {
        super();
        this.index = index;
    }

    /**
     * Constructor that turns off a sub list Index.
     * Parameter turns it off. If false, throw IllegalArgumentException.
     */
    public ListIndexProperty(boolean off)
    {
        super();
        // Only true is accepted, so an instance made this way is always off, with index -1.
        if (!off)
            throw new IllegalArgumentException("Only use this constructor with a parameter of true");
        this.index = -1;
        this.off = off;
    }

    /**
     * Copy constructor.
     */
    public ListIndexProperty(ListIndexProperty original)
    {
        // Both fields are primitives, so the copy is independent.
        this.index = original.index;
        this.off = original.off;
    }

    /**
     * Returns the index value.
     *
     * @return the index; -1 when no index is set
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Returns true if index is off.
     */
    public boolean isOff()
    {
        return off;
    }

    /**
     * True if the index is -1 and not turned off.
     */
    public boolean isDefault()
    {
        // Compares against NO_INDEX's value, which is -1. An off instance is never default, even
        // though its index is also -1.
        return index == NO_INDEX.index && !off;
    }

    /**
     * Returns true if given Object is equals to this object.
     * Each of its 2 internal values need to equal to same values in other.
     * Both index and off must be equal for this to be true.
     *
     * @param o object to compare to
     * @return true if equal
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListIndexProperty that = (ListIndexProperty) o; // cast

        if (this.index != that.index) return false;
        if (this.off != that.off) return false;

        return true;
    }

    /**
     * Return hashCode based on the internal values.
     *
     * @return the hashcode
     */
    @Override
    public int hashCode()
    {
        // index 3 with off false gives 93; with off true it gives 94.
        int result = this.index;
        result = 31 * result + (off ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ListIndexProperty{"
                + (this.off ? "OFF" : "index=" + this.index)
                + '}';
    }

    public ListIndexProperty(IndexFlagHolder holder)
    {
        // A null index gives -1, as in NO_INDEX; a null off keeps the Java default. A holder with
        // both fields null is default.
        if (holder.index != null)
            this.index = holder.index;
        else
            this.index = -1;
        if (holder.off != null)
            this.off = holder.off;
    }
}
