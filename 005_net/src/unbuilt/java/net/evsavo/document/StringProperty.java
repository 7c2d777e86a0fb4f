package net.evsavo.document;

/**
 * A property holding a String.
 */
public class StringProperty extends Property {
    /**
     * the value of the property
     */
    private String value;

    /**
     * the set flag.
     */
    private boolean set;


    /**
     * Create false for set, and value null.
     */
    public StringProperty() {
        value = null;
        set = false;
    }


    /**
     * Create the String property based on the specified value, leaving set false.
     */
    public StringProperty(String value) {
        // The value is kept but set stays false, so isSet reports false until a setter or assign
        // marks it.
        this.value = value;
        set = false;
    }


    /**
     * Create the String property based on the other StringProperty, leaving set with the same setting.
     */
    public StringProperty(StringProperty propOther) {
        value = propOther.value;
        set = propOther.set;
    }


    /**
     * Assign the String property.
     */
    public void assign(StringProperty assignFrom, int assignMode) {
        boolean valueSame;
        // When useEqual rejects this mode, the values count as the same without being compared.
        if (!useEqual(assignMode))
            valueSame = true;
        else
            valueSame = value == null ? assignFrom.value == null : value.equals(assignFrom.value);
        boolean assigned = false;
        // The 0x400 bit blocks the copy even when calcAssignMode allows it. The set flag is still
        // recomputed below.
        if (calcAssignMode(set, assignFrom.set, assignMode) && (assignMode & 0x400) == 0) {
            value = assignFrom.value;
            assigned = true;
        }
        set = calcSet(valueSame, set, assignFrom.set, assigned, assignMode);
    }


    /**
     * Reset the value to null and isSet() false. Used to reset before setting any property.
     */
    public void reset() {
        value = null;
        set = false;
    }


    /**
     * Returns the current property value.
     *
     * @return the current property value.
     */
    public String getValue() {
        return value;
    }


    /**
     * Set the new value for the property. Sets isSet true.
     *
     * @param value the new value for the property.
     */
    public void setValue(String value) {
        this.value = value;
        set = true;
    }


    /**
     * Set the new value for the property, leaving the set setting alone.
     *
     * @param value the new value for the property.
     */
    public void setValueNoDirty(String value) {
        this.value = value;
    }


    /**
     * Returns true if the value has been set. A "false" result means the property has not been changed.
     *
     * @return the set status for the property.
     */
    public boolean isSet() {
        return set;
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final StringProperty stringProperty = (StringProperty) o;

        if (set != stringProperty.set) return false;
        if (value != null ? !value.equals(stringProperty.value) : stringProperty.value != null) return false;

        return true;
    }


    public int hashCode() {
        // A null value hashes as 0. The 0x1F XOR gives the same string different hashes for
        // different set flags, matching equals, which compares set.
        return (value != null ? value.hashCode() : 0) ^ (set ? 0x1F : 0);
    }


    public String toString() {
        // A null value prints as "null(false)" or "null(true)".
        return value + "(" + set + ")";
    }
}
