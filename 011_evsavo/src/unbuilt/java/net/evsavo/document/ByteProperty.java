package net.evsavo.document;

import net.evsavo.document.fields.ByteFields;

/**
 * An 8 bit integer property.
 */
public class ByteProperty extends Property {
    /** The value of the property. */
    private byte value;

    /** True if the value is a set value (as opposed to default value). */
    private boolean valueSet;

    /**
     * Creates a new property with a default value.
     */
    public ByteProperty() {
        // The default value is 0 and is not marked as set.
        value = 0;
        valueSet = false;
    }

    /**
     * Creates a new property with the given value, not marked as set.
     *
     * @param value the initial value
     */
    public ByteProperty(final byte value) {
        this.value = value;
        valueSet = false;
    }

    /**
     * Create a new property with the same values as the passed in one.
     *
     * @param src the object to copy from
     */
    public ByteProperty(final ByteProperty src) {
        value = src.value;
        valueSet = src.valueSet;
    }

    /**
     * Merges in the new settings overwriting this one but combining/overwriting according to the mode given.
     *
     * @param src  the new property to merge in
     * @param mode the mode to control how the update takes place
     */
    public void mergeFrom(final ByteProperty src, final int mode) {
        // Equality is taken before any copy, so calcSet sees whether the old and new values
        // already matched.
        boolean areEqual = (value == src.value);
        boolean valueCopied = false;
        // When bit 0x400 of mode is set, the value is never copied, but the set flag is still
        // recomputed below.
        if (calcAssignMode(valueSet, src.valueSet, mode) && ((mode & 0x400) == 0)) {
            value = src.value;
            valueCopied = true;
        }

        valueSet = calcSet(areEqual, valueSet, src.valueSet, valueCopied, mode);
    }

    /**
     * Clear it back to its unset state.
     *
     */
    @Override
    public void reset() {
        value = 0;
        valueSet = false;
    }

    /**
     * Get the value. It is unclear as to what the value means if isSet() returns false (default value).
     *
     * @return the property value
     */
    public byte getValue() {
        return value;
    }

    /**
     * Update the value and set the isSet flag.
     *
     * @param value the new property value
     */
    public void setValue(final byte value) {
        // Unlike setRawValue, this marks the value as set.
        this.value = value;
        valueSet = true;
    }

    /**
     * @return true if the value is set (not default).
     */
    @Override
    public boolean isSet() {
        return valueSet;
    }

    /**
     * Sets the value without changing the isSet flag.
     *
     * @param value the new property value
     */
    public void setRawValue(final byte value) {
        this.value = value;
    }

    /**
     * Checks to see if the objects are equal. If all the internal values are equal and this is the same type of
     * object then they are considerer equal. (Note: this is NOT an object equal, but an internal value equals.)
     *
     * @param o the object to check equality to.
     * @return true if the objects are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ByteProperty that = (ByteProperty) o;

        if (valueSet != that.valueSet) return false;
        if (value != that.value) return false;

        return true;
    }

    /**
     * The hash code, consistent with equals.
     *
     * @return the hashcode for this object
     */
    @Override
    public int hashCode() {
        // Example: value 5 gives 36 when set and 5 when unset. Negative bytes give negative
        // hashes.
        return value + (valueSet ? 31 : 0);
    }

    /**
     * Return a printable representation of this.
     *
     * @return the value
     */
    @Override
    public String toString() {
        // The value is also shown cast to char, so 65 prints as "65/A(true)" when set.
        return value + "/" + (char) value + "(" + valueSet + ')';
    }

    /**
     * Internal constructor to set the lists of settings.
     *
     * @param fields the byte fields (from the property setting list).
     */
    public ByteProperty(final ByteFields fields) {
        // Null fields leave the Java defaults, 0 and false.
        super(fields);
        if (fields.value != null)
            value = fields.value;
        if (fields.valueSet != null)
            valueSet = fields.valueSet;
    }
}
