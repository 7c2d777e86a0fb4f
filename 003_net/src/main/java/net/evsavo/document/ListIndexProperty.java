package net.evsavo.document;

/**
 * An integer property holding a list index, which can also mark that the paragraph turns the list off.
 * Turning the list off sets the value to -1.
 */
public class ListIndexProperty extends IntProperty {
    /**
     * Set by setOff; setValue, setValueNoDirty and reset clear it, so a numeric value never stays
     * marked as off.
     */
    private boolean off = false;

    /**
     * Create a new property with an initial value.
     */
    public ListIndexProperty(int initValue) {
        super(initValue);
    }

    /**
     * Create a new property and copy the values from srcProps.
     *
     * @param srcProps the property to copy.
     */
    public ListIndexProperty(ListIndexProperty srcProps) {
        super(srcProps);
        this.off = srcProps.off;
    }

    /**
     * Return if the paragraph is turning off the list.
     *
     * @return true if the paragraph is turning off the list; false otherwise.
     */
    public boolean isOff() {
        return off;
    }

    /**
     * Set if the paragraph is turning off the list.
     *
     * @param off turn off the list (true) or leave it alone (false).
     */
    public void setOff(boolean off) {
        // The value becomes -1 and the property is marked set whatever off is, so setOff(false)
        // still replaces the stored index.
        this.off = off;
        value = -1;
        set = true;
    }

    /**
     * Assign a new value.
     *
     * @param value the new value.
     */
    public void setValue(int value) {
        super.setValue(value);
        // Clears the off mark so the new index is not still reported as turning the list off.
        this.off = false;
    }

    /**
     * Assign a new value. Only use if you know what you are doing.
     *
     * @param value the new value.
     */
    public void setValueNoDirty(int value) {
        super.setValueNoDirty(value);
        this.off = false;
    }

    /**
     * Copy the data from one prop to this one.
     *
     * @param src The object we are copying
     * @param mode mode used to assign
     */
    public void assign(ListIndexProperty src, int mode) {
        if (!calcAssignMode(this.set, src.set, mode))
            return;

        // are the two objects even different?
        boolean equal = this.off == src.off && this.value == src.value;

        boolean orgvalid = false;
        // copy the values unless bit COPY_NONE of the mode is set
        if ((mode & COPY_NONE) == 0) {

            // value and off are copied together so an off mark never travels without its -1 or the
            // other way round.
            this.value = src.value;
            this.off = src.off;
            orgvalid = true;
        }
        this.set = calcSet(equal, this.set, src.set, orgvalid, mode);
    }

    /**
     * Clear the data; as if newly constructed.
     */
    public void reset() {
        super.reset();
        off = false;
    }

    /**
     * Tests if another object is equal to this.
     *
     * @param o Object to check if the same.
     *
     * @return true is they are the same.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        ListIndexProperty that = (ListIndexProperty) o;

        // off is compared on top of what the superclass compares, and hashCode mixes it in the
        // same way.
        if (off != that.off)
            return false;

        return true;
    }

    /**
     * Return a hashcode for this object.
     *
     * @return hashcode for this object.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (off ? 1 : 0);
        return result;
    }
}
