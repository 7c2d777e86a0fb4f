package net.evsavo.document.element;

import net.evsavo.document.model.SizedProps;

/**
 * Elements that have a display size.
 * 
 */
public abstract class ElementDisplay extends ElementPosition
{

	/**
	 * Width of the element.
	 */
	private int width;

	/**
	 * Height of the element.
	 */
	private int height;

	/**
	 * Create an empty ElementDisplay.
	 * 
	 */
	protected ElementDisplay()
	{
		// height is not set here and keeps Java's default of 0.
		width = 0;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param toClone 
	 *          Existing ElementDisplay.
	 */
	protected ElementDisplay(ElementDisplay toClone)
	{
		super(toClone);
		width = toClone.width;
		height = toClone.height;
	}

	/**
	 * Get the hash code for this display element.
	 *
	 * @return The hash code.
	 */
	@Override
	public int hashCode()
	{
		// Mixes only width into the superclass hash. Equal elements share the same width, so this
		// stays consistent with equals.
		return super.hashCode() ^ width;
	}

	/**
	 * Copy the contents from an existing ElementDisplay.
	 * 
	 * @param toCopy 
	 *          ElementDisplay to copy.
	 */

	public void copyFrom(ElementDisplay toCopy)
	{
		super.copyFrom(toCopy);
		width = toCopy.width;
		height = toCopy.height;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ElementDisplay))
			return false;
		if (!super.equals(o))
			return false;
		ElementDisplay ed = (ElementDisplay)o;

		if (ed.width != width)
			return false;
		if (ed.height != height)
			return false;

		return true;
	}

	/**
	 * Get the element width (if applicable).
	 * 
	 * @return The element width.
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * Set the width of this element (if applicable).
	 * 
	 * @param width 
	 *          The width.
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}

	/**
	 * Get the element height (if applicable).
	 * 
	 * @return The element height.
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * Set the height of this element (if applicable).
	 * 
	 * @param height 
	 *          The height.
	 */
	public void setHeight(int height)
	{
		this.height = height;
	}

	public abstract String getDisplayType();

	@Override
	public String toString()
	{
		return super.toString() + ":" + width;
	}

	@Override
	public void scale(final ElementSection section, double factor)
	{
		super.scale(section, factor);
		// Only width is scaled; height is unchanged.
		width = scaleWidth(width, factor);
	}

	/**
	 * Create ElementDisplay - set values from props. 
	 * 
	 * @param props 
	 *          attribute/value pairs
	 */
	public ElementDisplay(SizedProps props)
	{
		super(props);
		if (props.minSize != null)
			width = props.minSize;
		if (props.maxSize != null)
			height = props.maxSize;
	}
}
