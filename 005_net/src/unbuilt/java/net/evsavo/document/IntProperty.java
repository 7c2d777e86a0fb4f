package net.evsavo.document;

/**
 * Document level int property.
 */
public class IntProperty extends Property {

    /**
     * Current value.
     */
    protected int value;
    /**
     * True if we have a value.
     */
    protected boolean set;

    /**
     * Create a property with the default value, not marked as set.
     */
    public IntProperty() {
        value = 0;
        set = false;
    }

    /**
     * Create a property with the given value, not marked as set.
     * @param value the value to use.
     */
    public IntProperty(int value) {
        // Even with an explicit value, set stays false until setValue or assign changes it.
        this.value = value;
        set = false;
    }

    public IntProperty(IntProperty ip) {
        value = ip.value;
        set = ip.set;
    }

    /**
     * This assigns the values from another property based on the inheritance mode given.
     * @param prop the property to assign from.
     * @param mode the inheritance mode.
     */
    public void assign(IntProperty prop, int mode) {
        // Compared before any change, so calcSet sees whether the values matched originally.
        boolean areTheSame = value == prop.value;
        boolean they_were_set = false;

        if (calcAssignMode(set, prop.set, mode)) {
            // With bit 0x400 in mode, the value is never copied even when calcAssignMode allows
            // it, and they_were_set stays false.
            if ((mode & 0x400) == 0) {
                they_were_set = true;
                value = prop.value;
            }
        }

        // set is always recomputed, even when no value was copied.
        set = calcSet(areTheSame, set, prop.set, they_were_set, mode);
    }

    @Override
    public void reset() {
        value = 0;
        set = false;
    }

    public int getValue() {
        return value;
    }

    /**
     * Set the value and set the property.
     * @param value the new value.
     */
    public void setValue(int value) {
        this.value = value;
        set = true;
    }

    /**
     * Set the value, but don't mark the property as changed.
     * @param value the value to set.
     */
    public void setValueNoDirty(int value) {
        // Only the value changes; set keeps its previous state.
        this.value = value;
    }

    @Override
    public boolean isSet() {
        return set;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        IntProperty that = (IntProperty)o;
        if (set != that.set)
            return false;
        return value == that.value;
    }

    @Override
    public int hashCode() {
        // The set flag goes into bit 25, so value 5 when set hashes to 33554437. Negative values
        // and values already using bit 25 hash the same whether set or not.
        return value | (set ? 1 << 25 : 0);
    }

    @Override
    public String toString() {
        return value + "(" + set + ')';
    }
}
