package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.W_2;

/**
 * Decides how anchored objects are positioned.
 */
public class BlockPositionProperty extends ByteProperty {
	public static final byte POSITION_STATIC = 0;
	public static final byte POSITION_ABSOLUTE = 1;
	public static final byte POSITION_RELATIVE = 2;

	/**
	 * The public constructor.
	 */
	public BlockPositionProperty() {
		super(POSITION_STATIC);
	}

	/**
	 * The public constructor.
	 */
	public BlockPositionProperty(byte val) {
		super(val);
	}

	/**
	 * The public constructor.
	 */
	public BlockPositionProperty(ByteProperty copy) {
		super(copy);
	}

	/**
	 * Return the docx "position" string (from Open XML). Unknown values give "static".
	 *
	 * @return the docx string.
	 */
	public String getDocxPosition() {
		// Unknown values fall through the switch and report "static", the same as the default.
		switch (getValue()) {
			case POSITION_ABSOLUTE:
				return "absolute";

			case POSITION_RELATIVE:
				return "relative";

			case POSITION_STATIC:
				return "static";
		}

		W_2.I();

		return "static";
	}

	/**
	 * Set us from the docx position string. Unknown values leave the value unchanged.
	 *
	 * @param val new docx value.
	 */
	public void setDocxPosition(String val) {
		// Matching is exact and case-sensitive; val must not be null.
		if (val.equals("static"))
			setValue(POSITION_STATIC);
		else if (val.equals("absolute"))
			setValue(POSITION_ABSOLUTE);
		else if (val.equals("relative"))
			setValue(POSITION_RELATIVE);
		else
			W_2.I();
	}

}
