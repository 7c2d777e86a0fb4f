package net.evsavo.document.element.drawing;

import net.evsavo.env.W_2;

/**
 * Tells what a drawing's width is relative to.
 */
public class WidthRelativeProperty extends DistanceRelativeProperty {
	/**
	 * Width-only codes 10-11, clear of the shared 1-4 and of height's 20-21.
	 */
	public static final byte LEFT_MARGIN = 10;
	public static final byte RIGHT_MARGIN = 11;

	/**
	 * Constructor, default value.
	 */
	public WidthRelativeProperty() {
		super(PAGE);
	}

	/**
	 * Constructor, set value.
	 */
	public WidthRelativeProperty(byte val) {
		super(val);
	}

	/**
	 * Copy constructor.
	 *
	 * @param copy the source element.
	 */
	public WidthRelativeProperty(WidthRelativeProperty copy) {
		super(copy);
	}

	/**
	 * Set our value from the docx string (values from Open XML documentation).
	 *
	 * @param val the docx value.
	 */
	public void setDocxWidthRelative(String val) {
		// An unknown string resets the value to PAGE, the default, rather than keeping the current
		// value.
		if (val.equals("page"))
			setValue(PAGE);
		else if (val.equals("margin"))
			setValue(MARGIN);
		else if (val.equals("left-margin-area"))
			setValue(LEFT_MARGIN);
		else if (val.equals("right-margin-area"))
			setValue(RIGHT_MARGIN);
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
	public String getDocxWidthRelative() {
		// Every constant round-trips with setDocxWidthRelative; any other value gives "page".
		switch (getValue()) {
			case MARGIN:
				return "margin";

			case PAGE:
				return "page";

			case INNER_MARGIN:
				return "inner-margin-area";

			case OUTER_MARGIN:
				return "outer-margin-area";

			case LEFT_MARGIN:
				return "left-margin-area";

			case RIGHT_MARGIN:
				return "right-margin-area";
		}

		W_2.I();
		return "page";
	}
}
