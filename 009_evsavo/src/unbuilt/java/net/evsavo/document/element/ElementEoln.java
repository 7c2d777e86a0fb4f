package net.evsavo.document.element;

import net.evsavo.document.model.PairProps;

/**
 * End of Line (paragraph).
 * 
 */
public class ElementEoln extends ElementLine
{
	/**
	 * Possible break kind.
	 */
	public static final int BREAK_KIND_PARAGRAPH = 0;

	/**
	 * Possible break kind.
	 */
	public static final int BREAK_KIND_LINE = 1;

	/**
	 * Possible break kind; the default.
	 */
	public static final int BREAK_KIND_SOFT = 2;

	/**
	 * Possible break kind.
	 */
	public static final int BREAK_KIND_CELL = 3;

	/**
	 * Eoln type: hard.
	 */
	public static final int TYPE_HARD = 1;

	/**
	 * Eoln type: soft.
	 */
	public static final int TYPE_SOFT = 2;

	/**
	 * Kind of break (soft, hard).
	 */
	private int breakKind = BREAK_KIND_SOFT;

	/**
	 * Index of the paragraph in the parent section (0 based).
	 */
	private int index = 0;

	/**
	 * Create a new ElementEoln.
	 * 
	 * @param breakKind 
	 *          Kind of break (soft, hard).
	 */
	public ElementEoln(int breakKind)
	{
		// breakKind is stored unchecked; index starts at 0.
		this.breakKind = breakKind;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param old 
	 *          old ElementEoln.
	 */
	public ElementEoln(ElementEoln old)
	{
		super(old);
		// index is not copied, so the copy starts at 0 until the indexes are rebuilt.
		copyFrom(old);
	}

	/**
	 * Set the content of this element to be the same as the one passed in (all
	 * bits). This will not copy children or parent fields.
	 * 
	 * @param old 
	 *          The element to copy from.
	 */
	public void copyFrom(ElementEoln old)
	{
		super.copyFrom(old);

		breakKind = old.breakKind;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ElementEoln))
			return false;

		// index is not part of equality.
		return super.equals(o) && breakKind == ((ElementEoln)o).breakKind;
	}

	@Override
	public int hashCode()
	{
		// Uses only breakKind, which equals also compares, so equal elements hash the same.
		return breakKind;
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
	public ElementEoln cloneAt(final int newParent, final int newLength)
	{
		return new ElementEoln(this);
	}

	/**
	 * @return The type of this element.
	 * @see net.evsavo.document.element.Element#getType()
	 */
	@Override
	public int getType()
	{
		return 4;
	}

	/**
	 * Get the element's index as a flat list; the paragraph's index increases
	 * by 1 each paragraph, no matter how nested (e.g. 0, 1, 2, 3, ...). The 
	 * section's indexes always starts at 0. You need to rebuild the indexes
	 * after pieces have been added or removed.
	 * 
	 * @return element's index where the section's indexes always starts at 0.
	 */
	public int getIndex()
	{
		return index;
	}

	/**
	 * Set the element's index as a flat list; the paragraph's index increases
	 * by 1 each paragraph, no matter how nested (e.g. 0, 1, 2, 3, ...). The 
	 * section's indexes always starts at 0. You need to rebuild the indexes
	 * after pieces have been added or removed.
	 * 
	 * @param value element's index where the section's indexes always starts at 0.
	 */
	public void setIndex(int value)
	{
		index = value;
	}

	/**
	 * @return the breakKind
	 */
	public int getBreakKind()
	{
		return breakKind;
	}

	/**
	 * @return the name used to query this kind of element.
	 */
	@Override
	public String queryableName()
	{
		return "eolns";
	}

	/**
	 * @return the text representation of this element.
	 */
	@Override
	public String toString()
	{
		// TYPE_SOFT has the same value as BREAK_KIND_SOFT (2), so only that kind shows "{soft}".
		// Every other kind shows "{hard}".
		return "eoln " + (breakKind == ElementEoln.TYPE_SOFT ? "{soft} " : "{hard} ") + super.toString();
	}

	/**
	 * Create ElementEoln - set values from props. 
	 * 
	 * @param props 
	 *          attribute/value pairs
	 */
	public ElementEoln(PairProps props)
	{
		super(props);
		if (props.first != null)
			breakKind = props.first;
		if (props.second != null)
			index = props.second;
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
