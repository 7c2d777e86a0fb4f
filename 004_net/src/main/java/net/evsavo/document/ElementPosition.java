package net.evsavo.document;

public abstract class ElementPosition extends Element
	{
	private static final long serialVersionUID = 1; // so we can serialize

	/**
	 * The units come from the container; the setters call them USER_UNITS.
	 */
	protected int xPos;		// position in pixels or twips... depends on where we are located
	protected int yPos;

	protected ElementPosition()
		{
		this.xPos = 0;
		this.yPos = 0;
		}

	protected ElementPosition(ElementPosition copyFrom)
		{
		this.xPos = copyFrom.xPos;
		this.yPos = copyFrom.yPos;
		}

	/**
	 * Returns true if this should be treated as the same thing as o.
	 * This is like across-document elements
	 */
	public boolean equals(Object o)
		{
		if (!(o instanceof ElementPosition))
			return false;

		if (((ElementPosition) o).xPos != this.xPos)
			return false;

		if (((ElementPosition) o).yPos != this.yPos)
			return false;

		return true;
		}

	public int hashCode()
		{
		// Swapped points collide: (3,5) and (5,3) both hash to 6.
		return xPos ^ yPos;
		}

	public void assign(ElementPosition copyFrom)
		{
		this.xPos = copyFrom.xPos;
		this.yPos = copyFrom.yPos;
		}

	/** Get the horizontal position for the graphic.
	 */
	public int getXPos()
		{
		return xPos;
		}

	/** Set the horizontal position for this graphic.
	 *	@param xPos the position (in USER_UNITS)
	 */
	public void setXPos(int xPos)
		{
		this.xPos = xPos;
		}


	/** Get the vertical position for the graphic.
	 */
	public int getYPos()
		{
		return yPos;
		}
	/** Set the vertical position for this graphic.
	 *	@param yPos the position (in USER_UNITS)
	 */
	public void setYPos(int yPos)
		{
		this.yPos = yPos;
		}


	/** Returns this entire element as a String (really only for debugging).*/
	public String toString()
		{
		return xPos + "," + yPos;
		}
	}
