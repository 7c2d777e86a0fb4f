package net.evsavo.document.element;

/**
 * ElementLine class. An element that sits on a line and has ascent/descent/leading.
 */
public abstract class ElementLine extends Element
{
	/**
	 * The height of the element above the baseline.
	 */
	private int ascent;
	/**
	 * The depth of the element below the baseline.
	 */
	private int descent;
	/**
	 * Extra space placed between lines.
	 */
	private int leading;
	/**
	 * The baseline for this line.
	 */
	private int baseline;
	/**
	 * The width of the text of this line.
	 */
	private int textWidth;
	/**
	 * Width of whitespace characters.
	 */
	private int spaceWidth;

	/**
	 * Construct an ElementLine.
	 */
	public ElementLine()
	{
		ascent = 0;
		descent = 0;
		leading = 0;
		baseline = 0;
		textWidth = 0;
		spaceWidth = 0;
	}

	/**
	 * Copy Constructor. 
	 * @param e The line.
	 */
	protected ElementLine(ElementLine e)
	{
		super(e);
		// This resolves to assign(ElementLine) even for subclasses. ElementEoln.assign takes the
		// narrower type, so it is an overload, not an override.
		assign(e);
	}

	/**
	 * Assignment.
	 */
	public void assign(ElementLine e)
	{
		ascent = e.ascent;
		descent = e.descent;
		leading = e.leading;
		baseline = e.baseline;
		textWidth = e.textWidth;
		spaceWidth = e.spaceWidth;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */	
	public boolean equals(Object e)
	{
		// same class?
		if (!(e instanceof ElementLine))
			return false;
		// baseline is not compared and super.equals is not called. Only the five size fields
		// decide equality.
		ElementLine est = (ElementLine)e;

		if (est.ascent != ascent)
			return false;
		if (est.descent != descent)
			return false;
		if (est.leading != leading)
			return false;
		if (est.textWidth != textWidth)
			return false;
		if (est.spaceWidth != spaceWidth)
			return false;

		return true;
	}

	public int hashCode()
	{
		// This XORs the same fields equals compares. For example, ascent 12 and descent 3 with the
		// rest 0 gives 12 ^ 3 = 15. Equal values cancel, so ascent 5 and descent 5 give 0.
		return ascent ^ descent ^ leading ^ textWidth ^ spaceWidth;
	}

	/**
	 * Reset the element to the state it's in before the doc is laid out.
	 */
	public void resetLayout()
	{
		super.resetLayout();

		// Every layout metric, baseline included, goes back to the 0 a new ElementLine starts
		// with.
		textWidth = 0;
		spaceWidth = 0;
		ascent = 0;
		descent = 0;
		leading = 0;
		baseline = 0;
		textWidth = 0;
		spaceWidth = 0;
	}

	/**
	 * Height of letters, in pixels.
	 * @param array The new ascent.
	 */
	public void setAscent(int array)
	{
		ascent = array;
	}

	/**
	 * Height of letters, in pixels.
	 * @return The ascent.
	 */
	public int getAscent()
	{
		return ascent;
	}

	/**
	 * Depth below baseline, in pixels.
	 * @param array The descent.
	 */
	public void setDescent(int array)
	{
		descent = array;
	}

	/**
	 * Depth below baseline, in pixels.
	 * @return The descent.
	 */
	public int getDescent()
	{
		return descent;
	}

	/**
	 * The height between the ascent of this line and the descent of the previous line.
	 * @param array The leading.
	 */
	public void setLeading(int array)
	{
		leading = array;
	}

	/**
	 * The height between the ascent of this line and the descent of the previous line.
	 * @return The leading.
	 */
	public int getLeading()
	{
		return leading;
	}

	/**
	 * The location of the bottom of the text on the line.
	 * @return The baseline.
	 */
	public int getBaseline()
	{
		return baseline;
	}

	/**
	 * The location of the bottom of the text on the line.
	 * @param baseline The baseline.
	 */
	public void setBaseline(int baseline)
	{
		this.baseline = baseline;
	}

	/**
	 * Width of the text on the line.
	 */
	public void setTextWidth(int textWidth)
	{
		this.textWidth = textWidth;
	}

	/**
	 * Width of the text on the line.
	 */
	public int getTextWidth()
	{
		return textWidth;
	}

	/**
	 * Width of whitespace characters.
	 * @return Width of whitespace characters.
	 */
	public int getSpaceWidth()
	{
		return spaceWidth;
	}

	/**
	 * Width of whitespace characters.
	 * @param spaceWidth Whitespace width.
	 */
	public void setSpaceWidth(int spaceWidth)
	{
		this.spaceWidth = spaceWidth;
	}

	/**
	 * The total height of the text: ascent + descent + leading.
	 * @return The total text height.
	 */
	public int getTextHeight()
	{
		// For example, ascent 12, descent 3 and leading 2 give 17.
		return ascent + descent + leading;
	}

	public String toString()
	{
		// baseline and spaceWidth are left out of the text.
		return "as:" + ascent + ",de:" + descent + ",ld:" + leading + ",wid:" + textWidth;
	}
}
