package net.evsavo.document;

import java.io.Serializable;

/**
 * Color value, and whether a value has been set.
 *
 */
public class ColorProperty implements Serializable {
    /**
     * Value.
     */
    private RgbColor value;

    /**
     * True if a value is set.
     */
    private boolean set;

    /**
     * Create a new property.
     */
    public ColorProperty() {
        // The default value is null, unlike setNull and setValue(null), which store black.
        value = null;
        set = false;
    }

    /**
     * Create a new property.
     *
     * @param myValue The value to set.
     */
    public ColorProperty(RgbColor myValue) {
        // Holds a new RgbColor built from the argument, not the argument object itself; the value
        // does not count as set.
        value = new RgbColor(myValue);
        set = false;
    }

    /**
     * Create a new property.
     *
     * @param other The other property to copy.
     */
    public ColorProperty(ColorProperty other) {
        value = new RgbColor(other.value);
        set = other.set;
    }

    /**
     * Change the value to that passed in.
     *
     * @param other The other property to copy.
     */
    public void assign(ColorProperty other) {
        // Writes into the existing value object when there is one, instead of replacing it.
        if (other.value == null)
            value = null;
        else if (value == null)
            value = new RgbColor(other.value);
        else
            value.copyFrom(other.value);
        set = other.set;
    }

    /**
     * Clear the property.
     */
    public void reset() {
        // reset leaves value null, while setNull stores black.
        value = null;
        set = false;
    }

    /**
     * @return Returns the value.
     */
    public RgbColor getValue() {
        return value;
    }

    /**
     * @param myValue The value to set.
     */
    public void setValue(RgbColor myValue) {
        // A null argument stores black and marks the property unset, the same as setNull.
        if (myValue == null) {
            value = RgbColor.createBlack();
            set = false;
            return;
        }
        value = new RgbColor(myValue);
        set = true;
    }

    /**
     * @param myValue The value to set.
     */
    public void setValueNoDirty(RgbColor myValue) {
        // Changes the value but leaves set as it was.
        value = new RgbColor(myValue);
    }

    /**
     * @return True if a value is set.
     */
    public boolean isSet() {
        return set;
    }

    /**
     * Set the values to that of an automatic color (and we always consider this "set").
     *
     * @param bgnd Background color behind us.
     */
    public void setAuto(RgbColor bgnd) {
        // The automatic color is applied to the current value object in place and always counts as
        // set.
        value.setAutoColor(true, bgnd);
        set = true;
    }

    /**
     * Set the value to the default color and mark it unset.
     */
    public void setNull() {
        value = RgbColor.createBlack();
        set = false;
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

        final ColorProperty property = (ColorProperty) o;

        // set takes part in equality; a null value equals only another null value.
        if (set != property.set)  return false;
        if (value != null ? !value.equals(property.value) : property.value != null)  return false;

        return true;
    }

    /**
     * @return The hash code for this object.
     */
    public int hashCode() {
        // A null value hashes to 0, and set flips the low bit.
        int rc = (value != null ? value.hashCode() : 0);
        if (set)
            rc ^= 1;
        return rc;
    }
}
