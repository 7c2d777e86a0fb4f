package net.evsavo.document;

import net.evsavo.document.model.BoolPropertySpec;

public class BoolProperty extends Property {
    /**
     * the value for this property.
     */
    private boolean value;

    /**
     * true if this property is set, false if it is default (not explicitly set).
     */
    private boolean set;

    /**
     * Create a new BoolProperty with default value (false).
     */
    public BoolProperty() {
        value = false;
        set = false;
    }

    /**
     * Create a new BoolProperty with the passed value. It is not marked as set.
     *
     * @param value the initial value.
     */
    public BoolProperty(boolean value) {
        // value may be true here while isSet stays false, so assign(that) can still overwrite it.
        this.value = value;
        this.set = false;
    }

    public BoolProperty(BoolProperty that) {
        this.value = that.value;
        this.set = that.set;
    }

    /**
     * Takes the value of the passed property if this one is not set and that one is.
     */
    public void assign(BoolProperty that) {
        if ((!set) && that.set) {
            setValue(that.getValue());
        }
    }

    public void assign(BoolProperty that, int parseMode) {
        // Taken before any copy, so calcSet sees whether the values matched on entry.
        boolean eq = (value == that.value);
        boolean assigned = false;
        if (calcAssignMode(set, that.set, parseMode)) {
            // Bit 0x400 keeps this value even when calcAssignMode allows the copy; set is still
            // recomputed below.
            if ((parseMode & 0x400) == 0) {
                value = that.value;
                assigned = true;
            }
        }
        set = calcSet(eq, set, that.set, assigned, parseMode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        value = false;
        set = false;
    }

    /**
     * Get the value for this property.
     *
     * @return the value for this property.
     */
    public boolean getValue() {
        return value;
    }

    /**
     * Set the value for this property.
     *
     * @param value the value for this property.
     */
    public void setValue(boolean value) {
        this.value = value;
        set = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSet() {
        return set;
    }

    /**
     * Set the value for this property without marking it as set.
     *
     * @param value the value for this property.
     */
    public void setValueNoDirty(boolean value) {
        // Leaves set unchanged, so an unset property stays open to assign.
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BoolProperty that = (BoolProperty)o;

        if (set != that.set) return false;
        if (value != that.value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Packs the two flags into bits 0 and 1, giving 0 to 3, over the same two fields that
        // equals compares.
        return (value ? 1 : 0) | (set ? 2 : 0);
    }

    @Override
    public String toString() {
        return value + "(" + set + ')';
    }

    //
    // Constructor that takes a BoolPropertySpec; values it does not hold stay at their defaults.
    //
    public BoolProperty(BoolPropertySpec that) {
        super();
        // Null spec fields leave the Java default, false, for both flags.
        if (that.enabled != null) {
            value = that.enabled;
        }
        if (that.set != null) {
            set = that.set;
        }
    }
}
