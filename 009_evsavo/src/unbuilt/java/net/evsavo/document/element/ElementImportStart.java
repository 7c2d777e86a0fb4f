package net.evsavo.document.element;

import net.evsavo.document.model.NameProps;

/**
 * Start of an import.
 * 
 */
public class ElementImportStart extends Element
{

	/**
	 * The source of this import.
	 */
	private String source;

	/**
	 * Create a new ElementImportStart.
	 * 
	 * @param source 
	 *          The source/ name/URL to import.
	 */
	public ElementImportStart(String source)
	{
		this.source = source;
	}

	/**
	 * Copy constructor. 
	 * 
	 * @param old 
	 *          Old ElementImportStart.
	 */
	public ElementImportStart(ElementImportStart old)
	{
		super(old);
		// The source string is shared, not copied.
		source = old.source;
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
	public ElementImportStart cloneAt(final int newParent, final int newLength)
	{
		return new ElementImportStart(this);
	}

	/**
	 * @return The type of this element.
	 * @see net.evsavo.document.element.Element#getType()
	 */
	@Override
	public int getType()
	{
		return 36;
	}

	/**
	 * @return the source for this import.
	 */
	public String getSource()
	{
		return source;
	}

	/**
	 * @return the text representation of this element.
	 */
	@Override
	public String toString()
	{
		return "{import:" + source + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ElementImportStart))
			return false;

		// source must not be null. It stays null when built from props with no tagName, and then
		// equals throws NullPointerException.
		return source.equals(((ElementImportStart)o).source);
	}

	@Override
	public int hashCode()
	{
		// Also requires a non-null source.
		return source.hashCode();
	}

	/**
	 * Create ElementImportStart - set values from props. 
	 * 
	 * @param props 
	 *          attribute/value pairs
	 */
	public ElementImportStart(NameProps props)
	{
		super(props);
		if (props.tagName != null)
			source = props.tagName;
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
