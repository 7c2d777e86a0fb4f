package net.evsavo.document.element;

import net.evsavo.document.model.IndexedProps;

/**
 * A "break" element: page-break, column-break, soft-page-break, etc.
 * 
 */
public class ElementBreak extends Element implements IElementParaBreak
{
	/**
	 * Break type: hard page break.
	 */
	public static final int HARD_PAGE = 0x01;

	/**
	 * Break type: soft page break.
	 */
	public static final int SOFT_PAGE = 0x02;

	/**
	 * Break type: soft cell break.
	 */
	public static final int SOFT_CELL = 0x03;

	/**
	 * Break type: soft table break.
	 */
	public static final int SOFT_TABLE = 0x04;

	/**
	 * Break type: soft column break.
	 */
	public static final int SOFT_COLUMN = 0x05;

	/**
	 * Break type: hard column break.
	 */
	public static final int HARD_COLUMN = 0x06;

	/**
	 * Break type: soft block break.
	 */
	public static final int SOFT_BLOCK = 0x07;

	/**
	 * Break type: another soft page break.
	 */
	public static final int OTHER_SOFT_PAGE = 0x08;

	/**
	 * Type of break.
	 */
	private int breakType;

	/**
	 * True if a paragraph break precedes this element; false if not.
	 */
	private boolean breakBefore;

	/**
	 * True if a paragraph break follows this element; false if not.
	 */
	private boolean breakAfter;

	/**
	 * Create a new ElementBreak.
	 * 
	 * @param breakType
	 *          Type of break.
	 */
	public ElementBreak(int breakType)
	{
		// breakType is stored unchecked. A value outside the constants makes isPageBreak,
		// isSoftBreak and isColumnBreak all return false.
		this.breakType = breakType;
	}

	/**
	 * Copy constructor
	 * 
	 * @param old 
	 *          Old element break.
	 */
	public ElementBreak(ElementBreak old)
	{
		super(old);
		breakType = old.breakType;
		breakBefore = old.breakBefore;
		breakAfter = old.breakAfter;
	}

	/**
	 * Set the content of this element to be the same as the one passed in (all
	 * bits). This will not copy children or parent fields.
	 * 
	 * @param old 
	 *          The element to copy from.
	 */
	public void copyFrom(ElementBreak old)
	{
		// Copies status from the superclass, then the three break fields.
		super.copyStatusFrom(old);
		breakType = old.breakType;
		breakBefore = old.breakBefore;
		breakAfter = old.breakAfter;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ElementBreak that = (ElementBreak)o;

		// Only the break fields are compared; superclass state plays no part in equality.
		if (breakType != that.breakType)
			return false;
		if (breakAfter != that.breakAfter)
			return false;
		//noinspection RedundantIfStatement
		if (breakBefore != that.breakBefore)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Built from the same three fields equals compares. For example, type 1 with breakBefore
		// true and breakAfter false gives (1*31+1)*31+0 = 992.
		int result = breakType;
		result = 31 * result + (breakBefore ? 1 : 0);
		result = 31 * result + (breakAfter ? 1 : 0);
		return result;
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
	public ElementBreak cloneAt(final int newParent, final int newLength)
	{
		// Both arguments are unused; the copy comes from the copy constructor.
		return new ElementBreak(this);
	}

	/**
	 * @return The type of this element.
	 * @see net.evsavo.document.element.Element#getType()
	 */
	@Override
	public int getType()
	{
		return 1;
	}

	/**
	 * @return the breakType
	 */
	public int getBreakType()
	{
		return breakType;
	}

	/**
	 * Set the break type.
	 * 
	 * @param breakType
	 *          the breakType to set
	 */
	public void setBreakType(int breakType)
	{
		this.breakType = breakType;
	}

	/**
	 * True if a paragraph break precedes this element; false if not.
	 * 
	 * @return the breakBefore
	 */
	@Override
	public boolean getBreakBefore()
	{
		return breakBefore;
	}

	/**
	 * True if a paragraph break precedes this element; false if not.
	 * 
	 * @param breakBefore
	 *          the breakBefore to set
	 */
	@Override
	public void setBreakBefore(boolean breakBefore)
	{
		this.breakBefore = breakBefore;
	}

	/**
	 * True if a paragraph break follows this element; false if not.
	 * 
	 * @return the breakAfter
	 */
	@Override
	public boolean getBreakAfter()
	{
		return breakAfter;
	}

	/**
	 * True if a paragraph break follows this element; false if not.
	 * 
	 * @param breakAfter
	 *          the breakAfter to set
	 */
	@Override
	public void setBreakAfter(boolean breakAfter)
	{
		this.breakAfter = breakAfter;
	}

	/**
	 * @return true if this is a page-break of any kind.
	 */
	public boolean isPageBreak()
	{
		return (breakType == HARD_PAGE) || (breakType == SOFT_PAGE)
				|| (breakType == OTHER_SOFT_PAGE);
	}

	/**
	 * @return true if this is a "optional"/ "soft" break (page break, column break,
	 *         table break, cell break, block break, etc).
	 */
	public boolean isSoftBreak()
	{
		// HARD_PAGE and HARD_COLUMN are the only defined types that are not soft.
		return (breakType == SOFT_BLOCK) || (breakType == SOFT_CELL)
				|| (breakType == SOFT_COLUMN) || (breakType == SOFT_PAGE)
				|| (breakType == SOFT_TABLE) || (breakType == OTHER_SOFT_PAGE)
				;
	}

	/**
	 * @return true if this is a column-break of any kind.
	 */
	public boolean isColumnBreak()
	{
		return (breakType == HARD_COLUMN) || (breakType == SOFT_COLUMN);
	}

	/**
	 * @return the text representation of this element.
	 */
	@Override
	public String toString()
	{
		switch (breakType)
		{
			case HARD_PAGE:
				return "{hardPage}";
			case SOFT_PAGE:
				return "{softPage}";
			case SOFT_COLUMN:
				return "{softColumn}";
			case HARD_COLUMN:
				return "{hardColumn}";
			case SOFT_BLOCK:
				return "{softBlock}";
			case SOFT_CELL:
				return "{softCell}";
			case SOFT_TABLE:
				return "{softTable}";
			// OTHER_SOFT_PAGE has no case of its own, so it shows as "ElementBreak".
			default:
				return "ElementBreak";
		}
	}

	/**
	 * @return the name used to query this kind of element.
	 */
	@Override
	public String queryableName()
	{
		return "breaks";
	}

	/**
	 * Create ElementBreak - set values from props. 
	 * 
	 * @param props 
	 *          attribute/value pairs
	 */
	public ElementBreak(IndexedProps props)
	{
		super(props);
		if (props.index != null)
			breakType = props.index;
		if (props.bold != null)
			breakBefore = props.bold;
		if (props.italic != null)
			breakAfter = props.italic;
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
