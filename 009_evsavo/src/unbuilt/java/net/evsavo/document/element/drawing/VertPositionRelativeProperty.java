package net.evsavo.document.element.drawing;

import net.evsavo.env.W_2;

/**
 * Tells what a drawing's vertical position is relative to.
 */
public class VertPositionRelativeProperty extends PositionRelativeProperty {
	public static final byte POSITION_VERT_PARAGRAPH = 20;
	public static final byte POSITION_VERT_LINE = 21;
	public static final byte POSITION_VERT_BOTTOM_MARGIN = 22;
	public static final byte POSITION_VERT_TOP_MARGIN = 23;

	private int rtfPositionV;

	/**
	 * Constructor, default value.
	 */
	public VertPositionRelativeProperty() {
		super(POSITION_MARGIN);
	}

	/**
	 * Constructor, set value.
	 */
	public VertPositionRelativeProperty(byte val) {
		super(val);
	}

	/**
	 * Copy constructor.
	 *
	 * @param copy the source element.
	 */
	public VertPositionRelativeProperty(PositionRelativeProperty copy) {
		super(copy);
	}

	/**
	 * Are we an absolute type, or relative to the current insert point?
	 *
	 * @return true if it's an absolute type, and false if relative to the insert point.
	 */
	public boolean isAbsolute() {
		// Only page and margin count as absolute. Paragraph, line, the top and bottom margins, and
		// inline are all relative.
		return getValue() == POSITION_PAGE || getValue() == POSITION_MARGIN;
	}

	/**
	 * Set our value from the docx string (values from Open XML documentation).
	 *
	 * @param val the docx value.
	 */
	public void setDocxPositionRelative(String val) {
		// Paragraph is spelled "text" in this vocabulary. Unknown strings leave the value
		// unchanged.
		if (val.equals("page"))
			setValue(POSITION_PAGE);
		else if (val.equals("text"))
			setValue(POSITION_VERT_PARAGRAPH);
		else if (val.equals("margin"))
			setValue(POSITION_MARGIN);
		else if (val.equals("line"))
			setValue(POSITION_VERT_LINE);
		else
			W_2.I();
	}

	/**
	 * Return the docx string (values from Open XML documentation).
	 *
	 * @return the docx value.
	 */
	public String getDocxPositionRelative() {
		// Unlisted values such as inline and the top and bottom margins give "margin".
		switch (getValue()) {
			case POSITION_VERT_LINE:
				return "line";

			case POSITION_PAGE:
				return "page";

			case POSITION_MARGIN:
				return "margin";

			case POSITION_VERT_PARAGRAPH:
				return "text";
		}

		W_2.I();
		return "margin";
	}

	/**
	 * Set our value from the docx string (values from Open XML documentation).
	 *
	 * @param val the docx value.
	 */
	public void setDocxPositionV(String val) {
		// Unlike setDocxPositionH in the horizontal class, an unknown string here leaves the value
		// unchanged.
		if (val.equals("page"))
			setValue(POSITION_PAGE);
		else if (val.equals("paragraph"))
			setValue(POSITION_VERT_PARAGRAPH);
		else if (val.equals("margin"))
			setValue(POSITION_MARGIN);
		else if (val.equals("line"))
			setValue(POSITION_VERT_LINE);
		else if (val.equals("bottomMargin"))
			setValue(POSITION_VERT_BOTTOM_MARGIN);
		else if (val.equals("topMargin"))
			setValue(POSITION_VERT_TOP_MARGIN);
		else
			W_2.I();
	}

	/**
	 * Return the docx string (values from Open XML documentation).
	 *
	 * @return the docx value.
	 */
	public String getDocxPositionV() {
		// Unlisted values such as inline give "page".
		switch (getValue()) {
			case POSITION_VERT_LINE:
				return "line";

			case POSITION_PAGE:
				return "page";

			case POSITION_MARGIN:
				return "margin";

			case POSITION_VERT_PARAGRAPH:
				return "paragraph";

			case POSITION_VERT_BOTTOM_MARGIN:
				return "bottomMargin";

			case POSITION_VERT_TOP_MARGIN:
				return "topMargin";
		}

		W_2.I();
		return "page";
	}

	/**
	 * Set our value from the RTF vertical relative position value.
	 *
	 * @param relativeV the RTF value.
	 */
	public void setRtfPositionV(int relativeV) {
		// RTF codes 0-3 map to margin, page, paragraph and line. Anything else falls back to
		// margin, the class default.
		switch (relativeV) {
			case 0:
				setValue(POSITION_MARGIN);
				break;

			case 1:
				setValue(POSITION_PAGE);
				break;

			case 2:
				setValue(POSITION_VERT_PARAGRAPH);
				break;

			case 3:
				setValue(POSITION_VERT_LINE);
				break;

			default:
				W_2.I();
				setValue(POSITION_MARGIN);
				break;
		}
	}
}
