package net.evsavo.document.element;

import net.evsavo.document.model.PlaceholderProps;

/**
 * End of import.
 * 
 */
public class ElementImportEnd extends Element
{
    /**
     * Create a new ElementImportEnd.
     * 
     */
    public ElementImportEnd()
    {
    }

    /**
     * Copy constructor.
     * 
     * @param old 
     *          old ElementImportEnd.
     */
    public ElementImportEnd(ElementImportEnd old)
    {
        super(old);
    }

    /**
     * Make a new copy of this element.
     * 
     * @param newParent
     *          The new parent.
     * @param newLength
     *          The copy's length within the section.
     * 
     * @return The copy created.
     */
    public ElementImportEnd cloneAt(final int newParent, final int newLength)
    {
        return new ElementImportEnd(this);
    }

    @Override
    public boolean equals(Object o)
    {
		// Any ElementImportEnd equals any other; there is no state to compare.
		if (!(o instanceof ElementImportEnd))
			return false;

		return true;
    }

    /**
     * @return The type of this element.
     * @see net.evsavo.document.element.Element#getType()
     */
    @Override
    public int getType()
    {
        return 37;
    }

    /**
     * @return the text representation of this element.
     */
    @Override
    public String toString()
    {
        return "{import-end}";
    }

	/**
	 * Create ElementImportEnd - set values from props. 
	 * 
	 * @param props 
	 *          attribute/value pairs
	 */
	public ElementImportEnd(PlaceholderProps props)
	{
		super(props);
	}

	/**
	 * Make a duplicate of this element.
	 *
	 * @param newParent New parent.
	 * @param index index of the new element.
	 * @return the duplicate element.
	 */
	@Override
	public Element duplicate(final int newParent, final int index)
	{
		return cloneAt(newParent, index);
	}
}
