package net.evsavo.document;

import java.io.Serializable;

/**
 * Keeps track of a property value and whether it has been explicitly set.
 */
public class TrackedProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	private Property value;
	private boolean set;
    private String tag;

    /**
     * The tag is kept so that reset can rebuild an empty Property with the same tag.
     */
    public TrackedProperty(String tag)
	{
		value = new Property(tag, null);
		set = false;
        this.tag = tag;
	}

    /**
     * The tag stays null here, so a later reset builds a Property with a null tag.
     */
    public TrackedProperty(Property prop)
	{
		value = prop;
		set = false;
	}

    public TrackedProperty(TrackedProperty props)
	{
		// The Property reference is shared with the source, not duplicated, and the tag is not
		// carried over.
		value = props.value;
		set = props.set;
	}

    public void assign(TrackedProperty props)
	{
		value = props.value;
		set = props.set;
	}

	public void reset()
	{
        value = new Property(tag, null);
		set = false;
	}

    public Property getValue()
	{
		return value;
	}

    public void setValue(Property prop)
	{
		value = prop;
		set = true;
	}

	public boolean isSet()
	{
		return set;
	}

    /**
     * Replaces the value without marking it as explicitly set, and leaves the set flag as it was.
     */
    public void setValueNoDirty(Property prop)
	{
		value = prop;
	}

	/**
	 * Compares two objects for equality. Returns a boolean that indicates
	 * whether this object is equivalent to the specified object.  This method
	 * is used when a Set, List or Map is used.
	 *
	 * @param o the Object to be compared
	 * @return true if the object is the same as the obj
	 *  argument; false otherwise.
	 * @see java.util.Hashtable
	 */
    public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;

		TrackedProperty that = (TrackedProperty) o;

		if (set != that.set)
			return false;
        // Values are compared by reference, so two equal-looking Property objects do not make the
        // trackers equal.
        if (value != that.value)
			return false;

		return true;
	}

	/**
	 * Returns a hash code consistent with equals: the value by reference and the set flag.
	 *
	 * @return the hash code for this object
	 */
	public int hashCode()
	{
		return 31 * System.identityHashCode(value) + (set ? 1 : 0);
	}
}
