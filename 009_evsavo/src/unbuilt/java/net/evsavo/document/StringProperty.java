package net.evsavo.document;

import net.evsavo.document.model.StringPropertyValues;

/**
 * An unparsed string.
 */
public class StringProperty extends Property {
    /**
     * Records whether the value was set explicitly. A value can be non-null while set is false.
     */
    private boolean set;
    private String value = null;

    /**
     * Create a default empty string (same as null -
     * and not set).
     */
    public StringProperty() {
        set = false;
    }

    /**
     * Create a string
     *
     * @param v value to set it to.
     */
    public StringProperty(String v) {
        value = v;
        // Giving a value through the constructor does not mark it as set.
        set = false;
    }

    /**
     * Create a copy of the string.
     */
    public StringProperty(StringProperty part) {
        value = part.value;
        set = part.set;
    }

    /**
     * Take the other string's value if this one is not set and the other one is. This marks this one as set.
     */
    public void assign(StringProperty other) {
        if (!this.set && other.set)
            setValue(other.getValue());
    }


    /**
     * When this is unset and the mask is set to a different value, this keeps its own value but
     * becomes marked as set.
     */
    public void mask(StringProperty mask) {
        if (!this.set && mask.set && this.value != null && !this.value.equals(mask.value))
            setValue(value);
    }

    /**
     * Set the string to the value of the other one, as controlled by the inherit flags.
     */
    public void assign(StringProperty other, int InheritFlags) {
        // need to check for equality before we stomp over the value.
        boolean equal = true;
        if (useEqual(InheritFlags))
            equal = this.value == null ? other.value == null : this.value.equals(other.value);
        boolean dirty = false;
        // When bit 0x400 of InheritFlags is on, the value is never copied, even when
        // calcAssignMode allows it.
        if (calcAssignMode(this.set, other.set, InheritFlags) && (InheritFlags & 0x400) == 0) {
            this.value = other.value;
            dirty = true;
        }
        // equal was taken before any overwrite, so it reflects the values as they were on entry.
        this.set = calcSet(equal, this.set, other.set, dirty, InheritFlags);
    }


    /**
     * Reset the property to null/empty and set = false;
     */
    @Override
    public void reset() {
        value = null;
        set = false;
    }


    /**
     * The contained string.
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the value and mark it as set.
     */
    public void setValue(String value) {
        this.value = value;
        this.set = true;
    }


    /**
     * Set the value without marking it as set.
     */
    public void setValueNoDirty(String value) {
        this.value = value;
    }

    /**
     * This is used to tell if the value was set by the user.
     */
    @Override
    public boolean isSet() {
        return set;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StringProperty that = (StringProperty) o;

        if (set != that.set) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        // XOR with 31 separates set from unset values; this matches equals, which compares both
        // fields.
        result ^= (set ? 31 : 0);
        return result;
    }

    @Override
    public String toString() {
      return this.value + "(" + this.set + ')';
    }

    /**
     * Holder fields that are null leave the defaults, a null value and set false.
     */
    public StringProperty(StringPropertyValues wrapper) {
        super(wrapper);
        if (wrapper.value != null) {
            this.value = wrapper.value;
        }
        if (wrapper.set != null) {
            this.set = wrapper.set;
        }
    }

}
