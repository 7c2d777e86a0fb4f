/*
 * Boolean value paired with a set flag recording whether it was given explicitly.
 */
package net.evsavo.document;

public class BoolProperty extends Property
{
    private boolean value;
    private boolean set;

    public BoolProperty()
    {
        value = false;
        set = false;
    }

    /**
     * Starts with the given value but with set false.
     */
    public BoolProperty(boolean value)
    {
        this.value = value;
        set = false;
    }

    public BoolProperty(BoolProperty data)
    {
        value = data.value;
        set = data.set;
    }

    public void assign(BoolProperty data, int mode)
    {
        boolean same;
        same = value == data.value;

        boolean store = false;

        // Unlike Background.assign, a rejected mode does not return early: value is copied only
        // when calcAssignMode allows it and bit 0x400 is clear, but calcSet still runs, with same
        // taken from the values before any copy.
        if (calcAssignMode(set, data.set, mode) && (mode & 0x400) == 0)
        {
            value = data.value;
            store = true;
        }

        set = calcSet(same, set, data.set, store, mode);
    }

    public void reset()
    {
        value = false;
        set = false;
    }

    public boolean getValue()
    {
        return value;
    }

    public boolean isSet()
    {
        return set;
    }

    public void setValue(boolean b)
    {
        value = b;
        set = true;
    }

    /**
     * Changes the value without touching set.
     */
    public void setValueNoDirty(boolean b)
    {
        value = b;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BoolProperty other = (BoolProperty) o;

        if (set != other.set)
            return false;
        if (value != other.value)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Bit 0 holds value and bit 1 holds set, giving 0 to 3 from the same two fields equals
        // compares.
        return (value ? 1 : 0) | (set ? 2 : 0);
    }

    @Override
    public String toString()
    {
        return value + "(" + set + ")";
    }
}
