package net.evsavo.document.element;

import net.evsavo.document.model.SeparatorProps;

/**
 * End of header.
 * 
 */
public class ElementHeaderEnd extends Element
{

	/**
	 * Create a new ElementHeaderEnd.
	 * 
	 */
	public ElementHeaderEnd()
	{
	}

	/**
	 * Copy constructor.
	 * 
	 * @param old 
	 *          old ElementHeaderEnd.
	 */
	public ElementHeaderEnd(ElementHeaderEnd old)
	{
		super(old);
	}

	@Override
	public boolean equals(Object o)
	{
		// Every ElementHeaderEnd equals every other one; it carries no state of its own.
		return o instanceof ElementHeaderEnd;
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
	public ElementHeaderEnd cloneAt(final int newParent, final int newLength)
	{
		// Both arguments are unused.
		return new ElementHeaderEnd(this);
	}

	/**
	 * @return The type of this element.
	 * @see net.evsavo.document.element.Element#getType()
	 */
	@Override
	public int getType()
	{
		return 22;
	}

	/**
	 * @return the text representation of this element.
	 */
	@Override
	public String toString()
	{
		return "ElementHeaderEnd";
	}

	/**
	 * Create ElementHeaderEnd - set values from props. 
	 * 
	 * @param props 
	 *          attribute/value pairs
	 */
	public ElementHeaderEnd(SeparatorProps props)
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
