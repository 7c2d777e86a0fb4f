/*
 * Holds the measured width, line count and vertical font metrics of a piece of text as a mutable
 * value object, filled through setters or copied from another instance.
 */
package net.evsavo.xmlreport;

/**
 * <p>Metrics for a string of text.</p>
 */
public class TextMetrics
{
	/**
	 * The width is the advance of the characters in the baseline.
	 */
	private float width;
	/**
	 * The number of lines of text.
	 */
	private int lineCount;
	/**
	 * The ascent is the distance from the baseline to the ascender line.
	 */
	private float ascent;
	/**
	 * The descent is the distance from the baseline to the descender line.
	 */
	private float descent;
	/**
	 * The leading is the recommended distance from the bottom of the descender line
	 * to the top of the next line.
	 */
	private float leading;

	/**
	 * Leaves every metric at zero until the setters fill it in.
	 */
	public TextMetrics()
	{
	}

	/**
	 * Constructor to assign the text metrics.
	 *
	 * @param from text metrics to make a copy of.
	 */
	public TextMetrics(TextMetrics from)
	{
		// Copies through the getters rather than the fields, so a subclass that overrides a getter
		// supplies the copied value; a null source throws NullPointerException.
		width = from.getWidth();
		lineCount = from.getLineCount();
		ascent = from.getAscent();
		descent = from.getDescent();
		leading = from.getLeading();
	}

	public float getWidth()
	{
		return width;
	}

	/**
	 * Setters store the value as given, with no range checks.
	 */
	public void setWidth(float width)
	{
		this.width = width;
	}

	public int getLineCount()
	{
		return lineCount;
	}

	public void setLineCount(int lineCount)
	{
		this.lineCount = lineCount;
	}

	public float getAscent()
	{
		return ascent;
	}

	public void setAscent(float ascent)
	{
		this.ascent = ascent;
	}

	public float getDescent()
	{
		return descent;
	}

	public void setDescent(float descent)
	{
		this.descent = descent;
	}

	public float getLeading()
	{
		return leading;
	}

	public void setLeading(float leading)
	{
		this.leading = leading;
	}
}
