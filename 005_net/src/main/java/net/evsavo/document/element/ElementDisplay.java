package net.evsavo.document.element;

/**
 * Base class for elements that are displayed.
 */
public abstract class ElementDisplay extends ElementPosition
{
	/**
	 * The display width of the element (right - left).
	 */
	private int width;
	/**
	 * The right edge of the object as the element is laid out into the document.
	 */
	private int rightEdge;

	/**
	 * Create an empty ElementDisplay.
	 */
	protected ElementDisplay()
	{
		width = 0;
	}

	/**
	 * Create a duplicate ElementDisplay.
	 * @param base The object to duplicate.
	 */
	protected ElementDisplay(ElementDisplay base)
	{
		super(base);
		width = base.width;
		rightEdge = base.rightEdge;
	}

	public int hashCode()
	{
		// rightEdge is left out of the hash. Equal objects still hash alike, because equals also
		// requires the same width and the same superclass state.
		return super.hashCode() ^ width;
	}

	/**
	 * Replace the data in the current object with that of the passed in object.
	 * @param e The object to copy.
	 */
	public void assign(ElementDisplay e)
	{
		// Only width is copied here. rightEdge keeps this object's value, unlike the copy
		// constructor, which copies both.
		super.copyPositionFrom(e);
		width = e.width;
	}

	/**
	 * Compares the element with the passed in object.
	 * @param e The object to compare with.
	 * @return true if we are the same.
	 */
	public boolean equals(Object e)
	{
		// same class?
		if (!(e instanceof ElementDisplay))
			return false;
		if (!super.equals(e))
			return false;

		ElementDisplay ed = (ElementDisplay)e;
		if (ed.width != width)
			return false;
		if (ed.rightEdge != rightEdge)
			return false;
		return true;
	}

	/**
	 * Returns the width the element's display.
	 * @return The width of the element's display.
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * Sets the width the element's display.
	 * @param width The width of the element's display.
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}

	/**
	 * Returns the right edge of the element's display.
	 * @return The right edge of the element's display.
	 */
	public int getRightEdge()
	{
		return rightEdge;
	}

	/**
	 * Sets the right edge the element's display.
	 * @param right The right edge of the element's display.
	 */
	public void setRightEdge(int right)
	{
		rightEdge = right;
	}

	/**
	 * Returns the text of the element.
	 * @return The text of the element.
	 */
	public abstract String getText();

	public String toString()
	{
		// Only width is appended; rightEdge does not appear in the text.
		return super.toString() + ":" + width;
	}
}
