package net.evsavo.document.element.drawing;

import net.evsavo.env.W_2;

/**
 * Tells what a drawing's height is relative to.
 */
public class HeightRelativeProperty extends DistanceRelativeProperty {
	/**
	 * Height-only codes start at 20, clear of the shared 1-4 and of width's 10-11.
	 */
	public static final byte TOP_MARGIN = 20;
	public static final byte BOTTOM_MARGIN = 21;


	/**
	 * Constructor, default value.
	 */
	public HeightRelativeProperty() {
		super(PAGE);
	}

	/**
	 * Constructor, set value.
	 */
	public HeightRelativeProperty(byte val) {
		super(val);
	}

	/**
	 * Copy constructor.
	 *
	 * @param copy the source element.
	 */
	public HeightRelativeProperty(HeightRelativeProperty copy) {
		super(copy);
	}

	/**
	 * Set our value from the docx string (values from Open XML documentation).
	 *
	 * @param val the docx value.
	 */
	public void setDocxHeightRelative(String val) {
		// Unlike the position setters, an unknown string resets the value to PAGE rather than
		// keeping it.
		if (val.equals("page"))
			setValue(PAGE);
		else if (val.equals("margin"))
			setValue(MARGIN);
		else if (val.equals("top-margin-area"))
			setValue(TOP_MARGIN);
		else if (val.equals("bottom-margin-area"))
			setValue(BOTTOM_MARGIN);
		else if (val.equals("inner-margin-area"))
			setValue(INNER_MARGIN);
		else if (val.equals("outer-margin-area"))
			setValue(OUTER_MARGIN);
		else {
			W_2.I();
			setValue(PAGE);
		}
	}

	/**
	 * Return the docx string (values from Open XML documentation).
	 *
	 * @return the docx value.
	 */
	public String getDocxHeightRelative() {
		// Every constant round-trips with setDocxHeightRelative; any other value gives "page".
		switch (getValue()) {
			case MARGIN:
				return "margin";

			case PAGE:
				return "page";

			case INNER_MARGIN:
				return "inner-margin-area";

			case OUTER_MARGIN:
				return "outer-margin-area";

			case TOP_MARGIN:
				return "top-margin-area";

			case BOTTOM_MARGIN:
				return "bottom-margin-area";
		}

		W_2.I();
		return "page";
	}
}
