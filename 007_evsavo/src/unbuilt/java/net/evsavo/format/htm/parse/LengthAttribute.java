/*
 * Parses a length value in one of three forms and records which form matched in unit. A pixel size
 * is stored as twips equal to ten times the FontSizes result, and a percent size is stored as
 * percent. A bare number is stored both as twips (times 20) and as pixels.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtil;

abstract class LengthAttribute extends Attribute {
    /**
     * -1 means not set; which of the three fields is set depends on the branch taken.
     */
    private int twips = -1;
    private int pixels = -1;
    private int percent = -1;
    private String unit = null;

    /**
     * The two possible unit values. unit stays null when no form matches or when parsing fails.
     */
    public static final String UNIT_TWIPS = "width_twips";
    public static final String UNIT_PERCENT = "width_percent";

    public LengthAttribute(String name, String value, HtmlTag2 tag) {
        super(name, value, tag);

        if (FontSizes.isPixelSize(value)) {
            try {
                twips = (int) (10.0 * FontSizes.parsePixelSize(value));
                unit = UNIT_TWIPS;
            } catch (HtmlParseException ex) {
                Diagnostics.trap();
            }
        }
        else if (FontSizes.isPercentSize(value)) {
            try {
                percent = (int) FontSizes.parsePercentSize(value);
                unit = UNIT_PERCENT;
            } catch (HtmlParseException ex) {
                Diagnostics.trap();
            }
        }
        else if (StringUtil.isNumeric(value)) {
            // Only the bare-number form sets pixels. Example: "15" gives twips 300 and pixels 15.
            twips = (int) (20 * new Double(value).doubleValue());
            pixels = (int) new Double(value).doubleValue();
            unit = UNIT_TWIPS;
        }
    }

    public int getTwips() {
        return twips;
    }

    public int getPixels() {
        return pixels;
    }

    public int getPercent() {
        return percent;
    }

    public String getUnit() {
        return unit;
    }
}
