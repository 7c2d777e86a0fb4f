package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.document.model.ByteAttributesSimple;
import net.evsavo.env.Diagnostics;

/** Which axes to reset.
 */
public class AxisSet extends ByteProperty {
	/** No axis selected. This is invalid. */
	public static final byte AXIS_NONE = 0;
	/** Select only x axis. */
	public static final byte AXIS_X = 1;
	/** Select only y axis. */
	public static final byte AXIS_Y = 2;
	/** Select both x and y axes. */
	public static final byte AXIS_XY = 3;
	/** Select both y and x axes. */
	public static final byte AXIS_YX = 4;

	/** Create a new property with a value of AXIS_NONE. */
	public AxisSet() {
		// AXIS_NONE is the invalid value, so getAxisName on a default instance traps.
		super(AXIS_NONE);
	}

	/** Create a new property with the specified value. */
	public AxisSet(byte value) {
		super(value);
	}

	/** Create a new property with the specified value. */
	public AxisSet(ByteProperty prop) {
		super(prop);
	}

	/** Get the axis as an HTML style string.
	 * @return the axis as an HTML style string.
	 */
	public String getAxisName() {
		// AXIS_XY and AXIS_YX are distinct, so the order of the axes is kept. Unknown values trap
		// and give an empty string.
		switch (getValue()) {
			case AXIS_NONE:
				Diagnostics.throwIfDebug();
				return "";
			case AXIS_X:
				return "x";
			case AXIS_Y:
				return "y";
			case AXIS_XY:
				return "xy";
			case AXIS_YX:
				return "yx";
		}
		Diagnostics.throwIfDebug();
		return "";
	}

	/** Set the axis from an HTML style string.
	 * @param value the value to set.
	 */
	public void setAxisName(String value) {
		// value must not be null, and no name maps to AXIS_NONE. An unknown name traps and leaves
		// the value unchanged.
		if (value.equals("x"))
			setValue(AXIS_X);
		else if (value.equals("y"))
			setValue(AXIS_Y);
		else if (value.equals("xy"))
			setValue(AXIS_XY);
		else if (value.equals("yx"))
			setValue(AXIS_YX);
		else
			Diagnostics.throwIfDebug();
	}

	public AxisSet(ByteAttributesSimple source) {
		super(source);
	}
}
