package net.evsavo.format.htm.parse;

import net.evsavo.env.Checks;
import net.evsavo.util.StringUtil;

/**
 * <P>
 * The width attribute is detected and stored via this class.
 */
class HtmlWidthAttribute extends HtmlTagAttribute
	{
    /**
	 * The actual width, in twips (1/20th of a point). -1 if the size is a percentage of available width.
	 */
	private int  widthTwips   = -1;

    /**
	 * The actual width, as a percentage. -1 if the size is in points.
	 */
	private int  widthPercent = -1;

    /**
	 * The width type. WIDTH_TWIPS, WIDTH_PERCENT, or null if no width is set.
	 */
	private String widthType = null;

    /**
     * Callers compare getWidthType() against these constants. WidthStyleAttribute uses the same
     * literal text, so either class's type can be tested against them.
     */
    public static final String WIDTH_TWIPS = "width_twips";
    public static final String WIDTH_PERCENT = "width_percent";

	/**
	 * Constructs a new instance of the width attribute given the String
	 * representation.
	 * @param value String representation of the width attribute.
	 * @param parent The tag this attribute belongs to.
	 */
	public HtmlWidthAttribute(String value, HtmlTag parent) {
        super("width", value, parent);
        // The forms are tried in order: pixels, then percent, then a bare number. A value matching
        // none leaves both widths at -1 and the type null.
        if (HtmlSizeParser.isPxSize(value)) {
            try {
                // parsePxSize returns half-points, and one half-point is 10 twips. So "24px"
                // becomes 36 half-points and then 360 twips.
                widthTwips = (int)(HtmlSizeParser.parsePxSize(value) * (1000.0 / 100.0));
                widthType = WIDTH_TWIPS;
                }
            catch (HtmlParseException hpe) {Checks.trap();}
            }
        else if (HtmlSizeParser.isPercentSize(value)) {
            try {
                // The percentage is truncated to a whole number, so "33.9%" stores 33.
                widthPercent = (int)HtmlSizeParser.parsePercentSize(value);
                widthType = WIDTH_PERCENT;
            }
            catch (HtmlParseException hpe) {Checks.trap();}
            }
        else if (StringUtil.isNumber(value)) {
            // A bare number is taken as points, so "100" gives 2000 twips.
            widthTwips = (int)(new Double(value).doubleValue() * 20.0);
            widthType = WIDTH_TWIPS;
            }
        }

	/**
	 * Returns the width specified for this object.
	 */
	public int getWidthTwips() {
		return widthTwips;
	}

	/**
	 * Returns the width specified for this object.
	 */
	public int getWidthPercent() {
		return widthPercent;
	}

	/**
	 * Returns the width type specified for this object.
	 */
	public String getWidthType() {
		return widthType;
	}
	}
