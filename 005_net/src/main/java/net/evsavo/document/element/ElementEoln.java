package net.evsavo.document.element;

/**
 * Base end-of-line element class.
 */
public class ElementEoln extends ElementLine
{
	/**
	 * CLEAR_* values go in clear and HARD/SOFT in breakType. The two sets share numbers (CLEAR_ALL
	 * == HARD == 1), so a value from one set must not be passed where the other is expected.
	 */
	public static final int CLEAR_NONE = 0;
	public static final int CLEAR_ALL = 1;
	public static final int CLEAR_LEFT = 2;
	public static final int CLEAR_RIGHT = 3;
	public static final int HARD = 1;
	public static final int SOFT = 2;

	/**
	 * HARD or SOFT.
	 */
	private int breakType;
	/**
	 * Left, right, both or none. The objects to clear, if any. Useful for document layout.
	 */
	private int clear;

	/**
	 * Construct an end of line element.
	 * @param breakType The correct ElementEoln.HARD or ElementEoln.SOFT.
	 */
	public ElementEoln(int breakType)
	{
		clear = CLEAR_NONE;
		this.breakType = breakType;
	}

	/**
	 * Copy Constructor. 
	 * @param e The line break.
	 */
	public ElementEoln(ElementEoln e)
	{
		super(e);
		// super(e) already copies the line metrics, and assign copies them again along with
		// breakType and clear.
		assign(e);
	}

	/**
	 * Assignment.
	 */
	public void assign(ElementEoln e)
	{
		super.copyLayoutFrom(e);
		breakType = e.breakType;
		clear = e.clear;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */	
	public boolean equals(Object e)
	{
		// same class?
		if (!(e instanceof ElementEoln))
			return false;

		// clear is not compared, so ends of line that differ only in clear are equal.
		return (super.equals(e) && (breakType == ((ElementEoln)e).breakType));
	}

	public int hashCode()
	{
		return breakType;
	}

	/**
	 * @return the kind of break: ElementEoln.HARD or ElementEoln.SOFT.
	 */
	public int getBreakKind()
	{
		return breakType;
	}

	/**
	 * Return a new ElementEoln same as this one.
	 * @param start Start point to duplicate at.
	 * @param length Length to duplicate. 
	 * @return The new object.
	 */
	public ElementEoln duplicate(int start, int length)
	{
		// start and length are ignored; the whole end of line is copied.
		return new ElementEoln(this);
	}

	public Element dup(boolean deep)
	{
		ElementEoln e = new ElementEoln(breakType);
		e.assign(this);
		return e;
	}

	public int getType()
	{
		return Element.TYPE_EOLN;
	}

	/**
	 * Left, right, both or none. The objects to clear, if any. Useful for document layout.
	 */
	public int getClear()
	{
		return clear;
	}

	/**
	 * Left, right, both or none. The objects to clear, if any. Useful for document layout.
	 */
	public void setClear(int clear)
	{
		this.clear = clear;
	}

	/**
	 * Returns ElementEoln.HARD or ElementEoln.SOFT.
	 * @return The correct ElementEoln.HARD or ElementEoln.SOFT.
	 */
	public int getBreak()
	{
		return breakType;
	}

	public String toString()
	{
		// Any breakType other than SOFT prints as hard.
		return "eoln " + ((breakType == SOFT) ? "{soft} " : "{hard} ") + super.toString();
	}
}
