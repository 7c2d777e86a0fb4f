package net.evsavo.document.element.drawing;

import java.awt.Color;

/** The line arrow head/tail.
 */
public class LineArrow
{
	static final LineArrow NONE = new LineArrow(Type.none);

	/** The type of the arrow head/end. */
	public enum Type {
		arrow, diamond, none, oval,
		stealth, triangle
	}

	/** The size of the arrow. */
	public enum Size {
		/** Large. */
		lg,
		/** Medium. */
		med,
		/** Small. */
		sm
	}

	/** The type of arrow. */
	private Type type;

	/** The width size. */
	private Size widthSize;

	/** The length size. */
	private Size lengthSize;

	/** The width of the line this is connected to. */
	private int lineWidth;

	/** The color for this arrow. */
	private Color color;

	private LineArrow(Type type)
	{
		this.type = Type.none;
	}

	LineArrow(Type type, Size widthSize, Size lengthSize, int lineWidth, Color color)
	{
		// A null type is stored as none, so getType never returns null here. The other arguments
		// are kept as given.
		this.type = type != null ? type : Type.none;
		this.widthSize = widthSize;
		this.lengthSize = lengthSize;
		this.lineWidth = lineWidth;
		this.color = color;
	}


	/** Get the type of the arrow.
	 *
	 * @return the type of the arrow.
	 */
	public Type getType()
	{
		return type;
	}


	/** Get the width of the arrow.
	 * @return the width of the arrow.
	 */
	public int getWidth()
	{
		return computeClampedWidth();
	}

	/** Get the length of the arrow.
	 * @return the length of the arrow.
	 */
	public int getLength()
	{
		return computeClampedWidth();
	}

	/** Compute seven times the line width, clamped between a minimum and maximum.
	 * @return the computed width.
	 */
	private int computeClampedWidth()
	{
		// Seven times the line width, held within 88,900 to 300,000. E.g. 20,000 gives 140,000,
		// 10,000 is raised to 88,900 and 50,000 is cut to 300,000. Negative widths give 88,900,
		// and widths above 306,783,378 overflow the product before clamping.
		int computed = getLineWidth() * 7;
		computed = Math.max(computed, 88_900);
		computed = Math.min(computed, 300_000);
		return computed;
	}

	public int getLineWidth()
	{
		return lineWidth;
	}

	public Color getColor()
	{
		return color;
	}
}
