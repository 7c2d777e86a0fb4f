package net.evsavo.document;

import net.evsavo.document.fields.CharFields;

/**
 * A character property.
 */
public class CharProperty extends Property {
    /** The value of the property. */
    private char value;

    /** True if the value is a set value (as opposed to default value). */
    private boolean valueSet;

    /**
     * Creates a new property with a default value.
     */
    public CharProperty() {
        // The default is the char 0, not marked as set.
        value = 0;
        valueSet = false;
    }

    /**
     * Creates a new property with the given value, not marked as set.
     *
     * @param value the initial value
     */
    public CharProperty(final char value) {
        this.value = value;
        valueSet = false;
    }

    /**
     * Create a new property with the same values as the passed in one.
     *
     * @param src the object to copy from
     */
    public CharProperty(final CharProperty src) {
        value = src.value;
        valueSet = src.valueSet;
    }

    /**
     * Updates this property settings from the new setting - but ONLY if no setting currently.
     *
     * @param src  the new property to merge in
     */
    public void mergeIfUnset(final CharProperty src) {
        // Copies only when this is unset and src is set. setValue then marks this as set.
        if (!valueSet && src.valueSet) {
            setValue(src.getValue());
        }
    }

    /**
     * Merges in the new settings overwriting this one but combining/overwriting according to the mode given.
     *
     * @param src  the new property to merge in
     * @param mode the mode to control how the update takes place
     */
    public void mergeFrom(final CharProperty src, final int mode) {
        // Taken before the copy, so calcSet can tell whether the values already matched.
        boolean equal = (value == src.value);
        boolean valueCopied = false;
        // Bit 0x400 of mode blocks the copy but not the set-flag update.
        if (calcAssignMode(valueSet, src.valueSet, mode) && ((mode & 0x400) == 0)) {
            value = src.value;
            valueCopied = true;
        }

        valueSet = calcSet(equal, valueSet, src.valueSet, valueCopied, mode);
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
    public char getValue() {
        return value;
    }

    /**
     * Update the value and set the isSet flag.
     *
     * @param value the new property value
     */
    public void setValue(final char value) {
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
    public void setRawValue(final char value) {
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

        CharProperty that = (CharProperty) o;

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
        // Example: 'A' (65) gives 96 when set and 65 when unset.
        int result = (int) value;
        result += valueSet ? 31 : 0;
        return result;
    }

    /**
     * Return a printable representation of this.
     *
     * @return the value
     */
    @Override
    public String toString() {
        return value + "(" + valueSet + ')';
    }

    /**
     * Internal constructor to set the lists of settings.
     *
     * @param fields the char fields (from the property setting list).
     */
    public CharProperty(final CharFields fields) {
        super(fields);
        // Null fields leave the defaults, the char 0 and false.
        if (fields.value != null)
            value = fields.value;
        if (fields.valueSet != null)
            valueSet = fields.valueSet;
    }
}
