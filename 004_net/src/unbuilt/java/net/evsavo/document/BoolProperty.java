package net.evsavo.document;

import java.io.Serializable;

/**
 * True/false value, and whether a value has been set.
 *
 */
public class BoolProperty implements Serializable {
    /**
     * Value.
     */
    private boolean value;

    /**
     * True if a value is set.
     */
    private boolean set;

    /**
     * Create a new property.
     */
    public BoolProperty() {
        // set is kept apart from value because value alone cannot tell a default false from an
        // explicit false.
        value = false;
        set = false;
    }

    /**
     * Create a new property.
     *
     * @param myValue The value to set.
     */
    public BoolProperty(boolean myValue) {
        value = myValue;
        // The initial value is a default and does not count as set.
        set = false;
    }

    /**
     * Create a new property.
     *
     * @param other The other property to copy.
     */
    public BoolProperty(BoolProperty other) {
        value = other.value;
        set = other.set;
    }

    /**
     * Change the value to that passed in.
     *
     * @param other The other property to copy.
     */
    public void assign(BoolProperty other) {
        value = other.value;
        set = other.set;
    }

    /**
     * Clear the property.
     */
    public void reset() {
        value = false;
        set = false;
    }

    /**
     * @return Returns the value.
     */
    public boolean getValue() {
        return value;
    }

    /**
     * @param myValue The value to set.
     */
    public void setValue(boolean myValue) {
        // Any explicit setValue marks the property as set, even when the value is unchanged.
        value = myValue;
        set = true;
    }

    /**
     * @param prop The property to copy the value from.
     */
    public void setValue(BoolProperty prop) {
        value = prop.value;
        set = prop.set;
    }

    /**
     * @return True if a value is set.
     */
    public boolean isSet() {
        return set;
    }

    /**
     * @param myValue The value to set.
     */
    public void setValueNoDirty(boolean myValue) {
        // Changes the value but leaves set as it was.
        value = myValue;
    }

    /**
     * Test for equality.
     *
     * @param o Object to compare to.
     * @return True if the MY value is equal to the passed in value.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BoolProperty property = (BoolProperty) o;

        // set takes part in equality, so an unset false differs from a set false.
        if (set != property.set) return false;
        if (value != property.value) return false;

        return true;
    }

    /**
     * @return The hash code for this object.
     */
    public int hashCode() {
        // Bit 0 holds value and bit 1 holds set, giving 0 to 3; set and true gives 3.
        int rc = 0;
        if (value)
            rc |= 1;
        if (set)
            rc |= 2;
        return rc;
    }
}
