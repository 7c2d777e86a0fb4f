package net.evsavo.document.element;

import net.evsavo.document.PageHeader;
import net.evsavo.document.model.HeaderRefProps;

/**
 * A Header or Footer.
 * 
 */
public class ElementHeader extends Element
{
	/**
	 * The header/ footer.
	 */
	private PageHeader pageHeader;

	/**
	 * what number header this is.
	 */
	private int number;

	/**
	 * Create a new ElementHeader.
	 * 
	 * @param number 
	 *          Header number.
	 * @param pageHeader 
	 *          Pointer to the page header.
	 */
	public ElementHeader(int number, PageHeader pageHeader)
	{
		this.pageHeader = pageHeader;
		this.number = number;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param old 
	 *          The old ElementHeader.
	 */
	public ElementHeader(ElementHeader old)
	{
		super(old);
		// The copy shares the same PageHeader; cloneAt replaces it with its own copy.
		pageHeader = old.pageHeader;
		number = old.number;
	}

	/**
	 * Get the page header.
	 * 
	 * @return The page header.
	 */
	public PageHeader getPageHeader()
	{
		return pageHeader;
	}

	/**
	 * Get the header number.
	 * 
	 * @return The header number.
	 */
	public int getNumber()
	{
		return number;
	}

	@Override
	public boolean equals(Object o)
	{
		// Any two ElementHeader instances are equal, whatever their number or page header.
		return o instanceof ElementHeader;
	}

	/**
	 * Make a new copy of this element, with its own copy of the page header.
	 * 
	 * @param newParent
	 *          The new parent.
	 * @param newLength
	 *          The copy's length within the section.
	 * 
	 * @return The copy created.
	 */
	public ElementHeader cloneAt(final int newParent, final int newLength)
	{
		ElementHeader elementHeader = new ElementHeader(this);
		// The body copy keeps the original header's parent section and takes newLength. newParent
		// is unused.
		elementHeader.pageHeader = elementHeader.pageHeader.copyBody2((ElementSection)pageHeader.getParent(), newLength);
		return elementHeader;
	}

	/**
	 * @return The type of this element.
	 * @see net.evsavo.document.element.Element#getType()
	 */
	@Override
	public int getType()
	{
		return 21;
	}

	/**
	 * @return the text representation of this element.
	 */
	@Override
	public String toString()
	{
		return "ElementHeader";
	}

	/**
	 * Create ElementHeader - set values from props. 
	 * 
	 * @param props 
	 *          attribute/value pairs
	 */
	public ElementHeader(HeaderRefProps props)
	{
		super(props);
		if (props.header != null)
			pageHeader = props.header;
		if (props.headerIndex != null)
			number = props.headerIndex;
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
