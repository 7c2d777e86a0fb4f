package net.evsavo.document;

import net.evsavo.document.model.AbstractMarkProps;

/**
 * An integer property that tracks whether its value has been set.
 */
public class IntProperty extends Property {

    /**
     * set records an explicit assignment, separately from value.
     */
    protected int value;
    protected boolean set;

    /**
     * Initialize an IntProperty to 0.
     */
    public IntProperty() {
        value = 0;
        set = false;
    }

    /**
     * Constructs an IntProperty for a specific integer value.
     */
    public IntProperty(int value) {
        this.value = value;
        // A non-zero starting value still leaves the property unset.
        set = false;
    }

    /**
     * Copy constructor
     *
     * @param other an IntProperty to copy.
     */
    public IntProperty(IntProperty other) {
        value = other.value;
        set = other.set;
    }

    /**
     * Assign values from another property. If this value is not set, and the other property is set,
     * then the other property's value is copied.
     *
     * @param other Another data object to assign values from.
     */
    public void assign(IntProperty other) {
        // This only fills an unset property from a set one. It never overwrites a value that is
        // already set.
        if (!set && other.set) {
            setValue(other.getValue());
        }
    }

    /**
     * mask all values from other property.
     *
     * @param other mask values from other.
     */
    public void mask(IntProperty other) {
        // When this is unset and other is set with a different value, this keeps its own value but
        // becomes set.
        if (!set && other.set) {
            if (value != other.value)
                setValue(value);
        }
    }

    /**
     * Assign values from another property under certain conditions. If values are not set, and the other item is set,
     * and the conditions are met then assign.
     *
     * @param other Another data object to copy and then assign values from.
     * @param flags flags used to lookup option
     */
    public void assign(IntProperty other, int flags) {
        // wasequal is taken before value may be overwritten, so calcSet sees the comparison from
        // before the assignment.
        boolean wasequal = (value == other.value);
        boolean modified = false;

        if (calcAssignMode(set, other.set, flags)) {
            // When the 0x400 bit is present the value is not copied, but set is still recomputed
            // below.
            if ((flags & 0x400) == 0) {
                value = other.value;
                modified = true;
            }
        }
        set = calcSet(wasequal, set, other.set, modified, flags);
    }

    /**
     * Reset all value(s) for this property. All options are not enabled and value = 0.
     */
    @Override
    public void reset() {
        value = 0;
        set = false;
    }

    /**
     * Return the value.
     */
    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        value = newValue;
        set = true;
    }

    /**
     * The value changes but set is left as it is.
     */
    public void setValueNoDirty(int newValue) {
        value = newValue;
    }

    /**
     * Return true if the value has been set.
     */
    @Override
    public boolean isSet() {
        return set;
    }

    /**
     * Determines if the obj argument is equal to this object
     *
     * @param obj reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        IntProperty that = (IntProperty) obj;

        // set takes part in equality, so 5 set differs from 5 unset.
        if (set != that.set) return false;
        return value == that.value;
    }

    /**
     * Returns a hashcode for the object.
     *
     * @return A hashcode for this object.
     */
    @Override
    public int hashCode() {
        // The set flag is ORed into one bit. Example: 5 when set hashes to 5|0x02000000.
        return value | (set ? 0x02000000 : 0);
    }

    /**
     * Returns a string description of the object.
     *
     * @return A description of the object.
     */
    @Override
    public String toString() {
        return value + "(" + set + ')';
    }

	public IntProperty( AbstractMarkProps mark)
	{
		super();
		// markIndex becomes the value and markEnabled the set flag. Absent fields keep 0 and
		// false.
		if( mark.markIndex != null) value= mark.markIndex;
		if( mark.markEnabled != null) set= mark.markEnabled;
	}


}
