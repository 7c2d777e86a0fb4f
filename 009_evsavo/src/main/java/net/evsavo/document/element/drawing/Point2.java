package net.evsavo.document.element.drawing;

/** A 2-dimensional point in integer coordinates.
 */
public class Point2
{
	/** The x value. */
	private int x;

	/** The y value. */
	private int y;

	/** Create a point with the given coordinates.
	 *
	 * @param x the x value.
	 * @param y the y value.
	 */
	public Point2(int x, int y)
	{
		// There are no setters, so a point keeps these coordinates for its whole life.
		this.x = x;
		this.y = y;
	}

	/** Create a copy of a point.
	 *
	 * @param s the point to copy.
	 */
	public Point2(Point2 s)
	{
		x = s.x;
		y = s.y;
	}

	/** Get the x value.
	 * @return the x value.
	 */
		public int getX()
	{
		return x;
	}

	/** Get the y value.
	 * @return the y value.
	 */
	public int getY()
	{
		return y;
	}
}
