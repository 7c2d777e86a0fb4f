package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.document.model.ByteAttributesExt;
import net.evsavo.env.Diagnostics;

/** The type of positioning for a block: static, absolute or relative.
 */
public class PositionType extends ByteProperty
{
	/** Static position. */
	public static final byte STATIC = 0;
	/** Absolute position. */
	public static final byte ABSOLUTE = 1;
	/** Relative position. */
	public static final byte RELATIVE = 2;

	/** Create a new property with a value of STATIC. */
	public PositionType()
	{
		super(STATIC);
	}

	/** Create a new property with the specified value. */
	public PositionType(byte value)
	{
		super(value);
	}

	/** Create a new property with the specified value. */
	public PositionType(ByteProperty source)
	{
		super(source);
	}

	/** Get the position as an HTML style string.
	 * @return the position as an HTML style string.
	 */
	public String getPositionName()
	{
		// Any value other than the three constants traps and reports "static".
		switch (getValue()) {
			case STATIC:
				return "static";
			case ABSOLUTE:
				return "absolute";
			case RELATIVE:
				return "relative";
		}
		Diagnostics.throwIfDebug();
		return "static";
	}

	/** Set the position from an HTML style string.
	 * @param value the value to set.
	 */
	public void setPositionName(String value)
	{
		// value must not be null. An unknown name traps and leaves the current value unchanged.
		if (value.equals("static"))
			setValue(STATIC);
		else if (value.equals("absolute"))
			setValue(ABSOLUTE);
		else if (value.equals("relative"))
			setValue(RELATIVE);
		else
			Diagnostics.throwIfDebug();
	}

	public PositionType(ByteAttributesExt source)
	{
		super(source);
	}
}
