package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.W_2;

/**
 * The flip setting of a drawing. See FLIP_* values for choices.
 */
public class FlipProperty extends ByteProperty {
	public static final byte FLIP_NONE = 0;
	public static final byte FLIP_X = 1;
	public static final byte FLIP_Y = 2;
	public static final byte FLIP_XY = 3;
	public static final byte FLIP_YX = 4;

	/**
	 * The public constructor.
	 */
	public FlipProperty() {
		super(FLIP_NONE);
	}

	/**
	 * The public constructor.
	 */
	public FlipProperty(byte val) {
		super(val);
	}

	/**
	 * The public constructor.
	 */
	public FlipProperty(ByteProperty copy) {
		super(copy);
	}

	/**
	 * Return the docx "flip" string (from Open XML), or empty string for FLIP_NONE and unknown values.
	 *
	 * @return the docx string, or empty string.
	 */
	public String getDocxFlip() {
		// FLIP_NONE and unknown values both give an empty string.
		switch (getValue()) {
			case FLIP_NONE:
				W_2.I();
				return "";
			case FLIP_X:
				return "x";

			case FLIP_Y:
				return "y";

			case FLIP_XY:
				return "xy";

			case FLIP_YX:
				return "yx";
		}

		W_2.I();

		return "";
	}

	/**
	 * Set us from the docx flip string. Unknown values leave the value unchanged.
	 *
	 * @param val new docx value.
	 */
	public void setDocxFlip(String val) {
		// No string maps to FLIP_NONE. An empty or unknown string leaves the current value
		// unchanged.
		if (val.equals("x"))
			setValue(FLIP_X);
		else if (val.equals("y"))
			setValue(FLIP_Y);
		else if (val.equals("xy"))
			setValue(FLIP_XY);
		else if (val.equals("yx"))
			setValue(FLIP_YX);
		else
			W_2.I();
	}

}
