package net.evsavo.format.htm.parse;

import net.evsavo.env.DebugTrace;
import net.evsavo.util.TextUtil;

//
// CSS Width attribute class
//
/**
 * Class used to represent a parsed CSS <i>width</i> style attribute.
 */
class WidthAttribute extends StyleAttribute {
    /**
     * -1 means unset; widthType names the field that holds the value and stays null when nothing
     * matched. The type constants are shared with HtmlWidthAttribute.
     */
    private int widthTwips = -1;
    private int widthPercent = -1;
    private String widthType = null;

    /**
     * Create a WidthAttribute object using a given attribute value.
     * @param val
     *      The value of the attribute as a string.
     *      It may be a pixel size, a percentage size, or a plain number.
     *      This is the value of a style="width: x" attribute.
     */
    public WidthAttribute(String val) {
        super("width");

        // Pixel form is tested before percent, and a plain number last. A parse failure leaves all
        // three fields unset.
        if (SizeParser.isPixelSize(val))
            try {
                // Half-points times 10 give twips: "100px" is 150 half-points, or 1500 twips.
                widthTwips = (int) (10 * SizeParser.parsePixelSize(val));
                widthType = HtmlWidthAttribute.WIDTH_TWIPS;
            } catch (HtmlParseException e) {
            	DebugTrace.trace();
                // ignore it.
            }
        else if (SizeParser.isPercentSize(val))
            try {
                // The fraction is truncated: "33.3%" gives 33.
                widthPercent = (int) SizeParser.parsePercentSize(val);
                widthType = HtmlWidthAttribute.WIDTH_PERCENT;
            } catch (HtmlParseException e) {
            	DebugTrace.trace();
                // ignore it.
            }
        else if (TextUtil.isNumber(val)) {
            // The number is taken as pixels, at 15 twips each as "px" gives: "100" gives 1500 twips.
            widthTwips = (int) (15 * new Double(val).doubleValue());
            widthType = HtmlWidthAttribute.WIDTH_TWIPS;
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
