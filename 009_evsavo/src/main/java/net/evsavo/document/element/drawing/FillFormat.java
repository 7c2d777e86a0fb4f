package net.evsavo.document.element.drawing;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A fill with an optional name.
 */
public class FillFormat implements Serializable {
	private ShapeFormat fill;
	private String name;

	public FillFormat()
	{}

	/**
	 * The fill goes into a new ShapeFormat, so the copy does not share it with template. The name
	 * string is shared.
	 */
	FillFormat(FillFormat template)
	{
		name = template.name;
		if (template.fill != null)
			fill = new ShapeFormat(template.fill);
	}

	/** @return whether this has a fill, or it is null. */
	public boolean hasFill()
	{
		return fill != null;
	}

	/** Get the fill.
	 * @return the fill, or null if none.
	 */
	public ShapeFormat getFill()
	{
		return fill;
	}

	/** Set the fill (may be null).
	 * @param fill the fill (possibly null).
	 */
	public void setFill(ShapeFormat fill)
	{
		this.fill = fill;
	}

	/** Get the name of the fill.
	 * @return the name of the fill, or null if none. */
	public String getName()
	{
		return name;
	}

	/** Set the name of the fill.
	 * @param name the name of the fill, or null.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Determines whether this {@code FillFormat} is exactly the same.
	 *
	 * @param o the object to compare with, null returns false (no exceptions)
	 * @return true if the objects are the same, false otherwise
	 */
	@Override
	public boolean equals(Object o)
	{
		// instanceof also rejects null. It lets subclass instances compare equal on name and fill.
		if (!(o instanceof FillFormat))
			return false;
		if (o == this)
			return true;
		FillFormat other = (FillFormat)o;
		return new EqualsBuilder().
				append(name, other.name).
				append(fill, other.fill).
				isEquals();
	}
						  
	/**
	 * Fill in the hash code.
	 *
	 * @return a suitable hash code for storing in a map
	 */
	@Override
	public int hashCode()
	{
		// HashCodeBuilder requires odd seeds. It hashes the same fields that equals compares.
		return new HashCodeBuilder(13,17).
			append(name).
			append(fill).
			toHashCode();
	}
}
