package net.evsavo.format.htm.parse;

import net.evsavo.env.DebugTrace;
import net.evsavo.util.TextUtil;

//
// HTML width attribute class
//
/**
 * Class used to represent a parsed HTML <i>width</i> tag attribute.
 * The class determines if a width attribute is a pixel size, a percentage size, or a plain number.
 * Additionally, the class parses the width value.
 */

class HtmlWidthAttribute extends HtmlTagAttribute {
    /**
     * -1 means unset. At most one of widthTwips and widthPercent is set, and widthType names
     * which. widthType stays null when the value matches no form.
     */
    private int widthTwips = -1;
    private int widthPercent = -1;
    private String widthType = null;

    public static final String WIDTH_TWIPS = "width_twips";
    public static final String WIDTH_PERCENT = "width_percent";

    /**
     * Create an HtmlWidthAttribute object using a given attribute value.
     * @param val
     *      The value of the attribute as a string.
     *      It may be a pixel size, a percentage size, or a plain number.
     *      This is the value of a width="x" attribute.
     */
    public HtmlWidthAttribute(String val, HtmlTag parent) {
        super("width", val, parent);

        // Pixel form is tested before percent, and a plain number last; a parse failure leaves all
        // three fields unset.
        if (SizeParser.isPixelSize(val))
            try {
                // parsePixelSize returns half-points, and half-points times 10 give twips: "100px"
                // is 150 half-points, or 1500 twips.
                widthTwips = (int) (10 * SizeParser.parsePixelSize(val));
                widthType = WIDTH_TWIPS;
            } catch (HtmlParseException e) {
            	DebugTrace.trace();
                // ignore it.
            }
        else if (SizeParser.isPercentSize(val))
            try {
                // The fraction is truncated: "50.7%" gives 50.
                widthPercent = (int) SizeParser.parsePercentSize(val);
                widthType = WIDTH_PERCENT;
            } catch (HtmlParseException e) {
            	DebugTrace.trace();
                // ignore it.
            }
        else if (TextUtil.isNumber(val)) {
            // The number is taken as pixels, at 15 twips each as "px" gives: "100" gives 1500.
            widthTwips = (int) (15 * new Double(val).doubleValue());
            widthType = WIDTH_TWIPS;
        }
    }

    public int getWidthTwips() {
        return widthTwips;
    }

    public int getWidthPercent() {
        return widthPercent;
    }

    public String getWidthType() {
        return widthType;
    }

}
