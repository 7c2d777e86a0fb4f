package net.evsavo.document.element;

import net.evsavo.document.PageHeader;

/**
 * Start of a header.
 */
public class ElementHeader extends Element
{

	/**
	 * The header referred to by this object.
	 */
	private PageHeader header;

	/**
	 * The index of this header.
	 */
	private int headerInd;
	/**
	 * ElementHeader constructor.
	 * @param headerInd The index of this header.
	 * @param header The header.
	 */
	public ElementHeader(int headerInd, PageHeader header)
	{
		this.header = header;
		this.headerInd = headerInd;
	}

	/**
	 * Copy Constructor. 
	 * @param e The ElementHeader.
	 */
	public ElementHeader(ElementHeader e)
	{
		super(e);
		header = e.header;
		headerInd = e.headerInd;
	}

	/**
	 * The header referred to by this object.
	 * @return The header.
	 */
	public PageHeader getHeader()
	{
		return header;
	}

	/**
	 * The index of this header.
	 * @return The index of this header.
	 */
	public int getHeaderInd()
	{
		return headerInd;
	}

	public boolean equals(Object e)
	{
		// same class?
		if (!(e instanceof ElementHeader))
			return false;
		// Every ElementHeader equals every other, whatever its header or index.
		return true;
	}

	
	public ElementHeader duplicate(int start, int length)
	{
		ElementHeader ret = new ElementHeader(this);
		// start is unused. The copy gets its own header from header.duplicate(length), so header
		// must be non-null here.
		ret.header = ret.header.duplicate(length);
		return ret;
	}

	public Element dup(boolean deep)
	{
		// Unlike duplicate, this shares the same PageHeader instance.
		return new ElementHeader(headerInd, header);
	}

	public int getType()
	{
		return 21;
	}

	public String toString()
	{
		return "ElementHeader"; 
	}
}
