/*
 * Holds an int together with a set flag that records whether the value was given explicitly.
 * setValue raises the flag, reset clears it, and the value constructor and setValueNoDirty leave
 * it as it is. assign copies from another property only when calcAssignMode, inherited from
 * Property, allows it for the two flags and the mode, and then derives the new flag with calcSet.
 */
package net.evsavo.document;

public class IntProperty extends Property {
    private int value;
    private boolean set;

    public IntProperty() {
        this.value = 0;
        this.set = false;
    }

    /**
     * A value given here still counts as unset, so isSet stays false until setValue or a
     * successful assign.
     */
    public IntProperty(final int value) {
        this.value = value;
        this.set = false;
    }

    public IntProperty(final IntProperty copy) {
        this.value = copy.value;
        this.set = copy.set;
    }

    public void assign(final IntProperty copy, final int assignMode) {
        boolean b = calcAssignMode(this.set, copy.set, assignMode);
        if (!b) {
            return;
        }
        this.value = copy.value;
        this.set = calcSet(this.set, copy.set, assignMode);
    }

    public void reset() {
        this.value = 0;
        this.set = false;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(final int value) {
        this.value = value;
        this.set = true;
    }

    public void setValueNoDirty(final int value) {
        this.value = value;
    }

    public boolean isSet() {
        return this.set;
    }

    /**
     * Both the value and the set flag must match, so an unset 5 is not equal to a set 5.
     */
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final IntProperty that = (IntProperty) o;
        if (this.set != that.set) {
            return false;
        }
        if (this.value != that.value) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Example: value 5 with the flag set gives 31 * 5 + 1 = 156.
        return 31 * this.value + (this.set ? 1 : 0);
    }
}
