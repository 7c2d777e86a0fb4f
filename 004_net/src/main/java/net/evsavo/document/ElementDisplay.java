package net.evsavo.document;

/**
 * Display elements are ones that clients deal with, such as text, tabs and end of lines.
 * 
 * @see ElementEoln
 * @see ElementPosition
 */
public abstract class ElementDisplay extends ElementPosition
//==================================================
{
	private static final long serialVersionUID = 1L;

	/**
	 * Takes part in equals and hashCode, so two display elements that differ only in width are not
	 * equal.
	 */
	private int width = 0;

	/**
	 * A display element constructor.
	 */
	protected ElementDisplay()
	//-------------------------
	{
	}

	/** A display element copy constructor. */
	protected ElementDisplay(ElementDisplay el)
	//------------------------------------------
	{
		// The width must be copied along with the position state, or the copy would not equal its
		// source.
		super(el);
		width = el.width;
	}

	/** @return the hash code. */
	public int hashCode()
	//-------------------
	{
		return (super.hashCode() ^ width);
	}

	/** Assigns the values of one object. */
	public void assign(ElementDisplay el)
	//------------------------------------
	{
		super.assign(el);
		width = el.width;
	}

	/** @return true iff they are equivalent. */
	public boolean equals(Object obj)
	//-------------------------------
	{
		if (!(obj instanceof ElementDisplay))
			return false;
		if (!super.equals(obj))
			return false;
		if (((ElementDisplay) obj).width != width)
			return false;
		return true;
	}

	/** @return The width. */
	public int getWidth()
	//----------------------
	{
		return width;
	}

	/** @param x The width. */
	public void setWidth(int x)
	//-------------------------
	{
		width = x;
	}

	/** @return The text of the element. */
	public abstract String getText();

	public String toString()
	//----------------------
	{
		return super.toString() + ":" + width;
	}

}
