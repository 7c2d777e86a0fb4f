package net.evsavo.document;

import java.io.Serializable;

/**
 * Character value, 0 if no value has been set.
 *
 */
public class CharProperty implements Serializable {
    /**
     * Value.
     */
    private char value;

    /**
     * True if a value is set.
     */
    private boolean set;

    /**
     * Create a new property.
     */
    public CharProperty() {
        // 0 is the stored character while nothing is set.
        value = 0;
        set = false;
    }

    /**
     * Create a new property.
     *
     * @param myValue The value to set.
     */
    public CharProperty(char myValue) {
        value = myValue;
        // The initial value is a default and does not count as set.
        set = false;
    }

    /**
     * Create a new property.
     *
     * @param other The other property to copy.
     */
    public CharProperty(CharProperty other) {
        value = other.value;
        set = other.set;
    }

    /**
     * Change the value to that passed in.
     *
     * @param other The other property to copy.
     */
    public void assign(CharProperty other) {
        value = other.value;
        set = other.set;
    }

    /**
     * Clear the property.
     */
    public void reset() {
        value = 0;
        set = false;
    }

    /**
     * @return Returns the value.
     */
    public char getValue() {
        return value;
    }

    /**
     * @param myValue The value to set.
     */
    public void setValue(char myValue) {
        value = myValue;
        set = true;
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
    public void setValueNoDirty(char myValue) {
        // Changes the value but leaves set as it was.
        value = myValue;
    }

    /**
     * Test for equality.
     *
     * @param o Object to compare to.
     * @return True if MY value is equal to the passed in value.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CharProperty property = (CharProperty) o;

        // set takes part in equality, so an unset 'x' differs from a set 'x'.
        if (set != property.set)  return false;
        if (value != property.value)  return false;

        return true;
    }

    /**
     * @return The hash code for this object.
     */
    public int hashCode() {
        // The hash starts from the character code and set flips the low bit, so a set 'A' (65)
        // hashes to 64.
        int rc = value;
        if (set)
            rc ^= 1;
        return rc;
    }
}
