package net.evsavo.document.element.drawing;

import net.evsavo.env.W_2;

/**
 * Tells what a drawing's horizontal position is relative to.
 */
public class HorzPositionRelativeProperty extends PositionRelativeProperty {
	/**
	 * Horizontal codes start at 10, clear of the shared 0-2 and of the vertical 20-23.
	 */
	public static final byte POSITION_HORZ_COLUMN = 10;
	public static final byte POSITION_HORZ_CHAR = 11;
	public static final byte POSITION_HORZ_INSIDE_MARGIN = 12;
	public static final byte POSITION_HORZ_OUTSIDE_MARGIN = 13;
	public static final byte POSITION_HORZ_LEFT_MARGIN = 14;
	public static final byte POSITION_HORZ_RIGHT_MARGIN = 15;

	/**
	 * Constructor, default value.
	 */
	public HorzPositionRelativeProperty() {
		super(POSITION_HORZ_COLUMN);
	}

	/**
	 * Constructor, set value.
	 */
	public HorzPositionRelativeProperty(byte val) {
		super(val);
	}

	/**
	 * Copy constructor.
	 *
	 * @param copy the source element.
	 */
	public HorzPositionRelativeProperty(PositionRelativeProperty copy) {
		super(copy);
	}

	/**
	 * Set our value from the docx string (values from Open XML documentation).
	 *
	 * @param val the docx value.
	 */
	public void setDocxPositionRelative(String val) {
		// In this vocabulary column is spelled "text" and character "char". Only four strings are
		// recognised; others leave the value unchanged.
		if (val.equals("page"))
			setValue(POSITION_PAGE);
		else if (val.equals("text"))
			setValue(POSITION_HORZ_COLUMN);
		else if (val.equals("margin"))
			setValue(POSITION_MARGIN);
		else if (val.equals("char"))
			setValue(POSITION_HORZ_CHAR);
		else
			W_2.I();
	}

	/**
	 * Return the docx string (values from Open XML documentation).
	 *
	 * @return the docx value.
	 */
	public String getDocxPositionRelative() {
		// The inside, outside, left and right margins, and POSITION_INLINE, have no string here
		// and come back as "margin".
		switch (getValue()) {
			case POSITION_HORZ_CHAR:
				return "char";

			case POSITION_PAGE:
				return "page";

			case POSITION_MARGIN:
				return "margin";

			case POSITION_HORZ_COLUMN:
				return "text";
		}

		W_2.I();
		return "margin";
	}

	/**
	 * Set our value from the RTF horizontal relative position value.
	 *
	 * @param relativeH the RTF value.
	 */
	public void setRtfPositionH(int relativeH) {
		// RTF codes 0-3 map to margin, page, column and char. Anything else falls back to page.
		switch (relativeH) {
			case 0:
				setValue(POSITION_MARGIN);
				break;

			case 1:
				setValue(POSITION_PAGE);
				break;

			case 2:
				setValue(POSITION_HORZ_COLUMN);
				break;

			case 3:
				setValue(POSITION_HORZ_CHAR);
				break;

			default:
				W_2.I();
				setValue(POSITION_PAGE);
				break;
		}
	}

	/**
	 * Set our value from the docx string (values from Open XML documentation).
	 *
	 * @param val the docx value.
	 */
	public void setDocxPositionH(String val) {
		// Unlike setDocxPositionRelative, an unknown string here resets the value to page rather
		// than keeping it.
		if (val.equals("page"))
			setValue(POSITION_PAGE);
		else if (val.equals("margin"))
			setValue(POSITION_MARGIN);
		else if (val.equals("column"))
			setValue(POSITION_HORZ_COLUMN);
		else if (val.equals("character"))
			setValue(POSITION_HORZ_CHAR);
		else if (val.equals("insideMargin"))
			setValue(POSITION_HORZ_INSIDE_MARGIN);
		else if (val.equals("leftMargin"))
			setValue(POSITION_HORZ_LEFT_MARGIN);
		else if (val.equals("outsideMargin"))
			setValue(POSITION_HORZ_OUTSIDE_MARGIN);
		else if (val.equals("rightMargin"))
			setValue(POSITION_HORZ_RIGHT_MARGIN);
		else {
			W_2.I();
			setValue(POSITION_PAGE);
		}
	}

	/**
	 * Return the docx string (values from Open XML documentation).
	 *
	 * @return the docx value.
	 */
	public String getDocxPositionH() {
		// POSITION_INLINE and any other unlisted value give "page".
		switch (getValue()) {
			case POSITION_HORZ_CHAR:
				return "character";

			case POSITION_PAGE:
				return "page";

			case POSITION_MARGIN:
				return "margin";

			case POSITION_HORZ_COLUMN:
				return "column";

			case POSITION_HORZ_INSIDE_MARGIN:
				return "insideMargin";

			case POSITION_HORZ_LEFT_MARGIN:
				return "leftMargin";

			case POSITION_HORZ_OUTSIDE_MARGIN:
				return "outsideMargin";

			case POSITION_HORZ_RIGHT_MARGIN:
				return "rightMargin";
		}

		W_2.I();
		return "page";
	}

}
