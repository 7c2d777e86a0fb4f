package net.evsavo.document;

import java.io.Serializable;

/**
 * An int property. It tracks if it has been set explicitly or not
 * (unset means it is the default).
 */
public class IntProperty implements Serializable {
	private int value;
	private boolean set;

    public IntProperty()
	{
		value = 0;
		set = false;
	}

    /**
     * A value given here is treated as the default: it is not marked as set.
     */
    public IntProperty(int prop)
	{
		value = prop;
		set = false;
	}

    public IntProperty(IntProperty props)
	{
		value = props.value;
		set = props.set;
	}

    public void assign(IntProperty props)
	{
		value = props.value;
		set = props.set;
	}

	public void reset()
	{
		value = 0;
		set = false;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int prop)
	{
		value = prop;
		set = true;
	}

    public void setValue(IntProperty prop)
    {
        // Copies the set flag as well, so unlike setValue(int) this can leave the property unset.
        value = prop.value;
        set = prop.set;
    }

    /**
     * Changes the value without touching the set flag.
     */
    public void setValueNoDirty(int prop)
	{
		value = prop;
	}

	public boolean isSet()
	{
		return set;
	}

	/**
	 * Compares two objects for equality. Returns a boolean indicating
	 * whether this object is equivalent to the specified object.  This method
	 * is used when a Set, List or Map is used.
	 *
	 * @param o the Object to be compared
	 * @return true if the object is the same as the obj
	 *  argument; false otherwise.
	 * @see #hashCode()
	 * @see java.util.Hashtable
	 */
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;

		IntProperty that = (IntProperty) o;

		// The set flag is part of equality: 5 set is not equal to 5 unset.
		if (set != that.set)
			return false;
		if (value != that.value)
			return false;

		return true;
	}

    public int hashCode()
	{
		// For example, 4 set hashes to 5, the same as 5 unset. equals still tells them apart.
		return value ^ (set ? 1 : 0);
	}
}
