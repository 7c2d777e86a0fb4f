/*
 * Parses a width value into either a twips or a percent figure and records which one applies in
 * widthUnit. The value is checked in order as a pixel size, a percent size and a plain number.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtils2;

class WidthStyle extends CssProperty {
    public static final String WIDTH_TWIPS = "width_twips";
    public static final String WIDTH_PERCENT = "width_percent";

    /**
     * -1 marks an unset width; widthUnit stays null when the value matches none of the three forms
     * or its parse throws.
     */
    private int widthTwips = -1;
    private int widthPercent = -1;
    private String widthUnit = null;

    public WidthStyle(String width) {
        super(CssProperties.WIDTH);

        if (SizeParser.isPixelSize(width)) {
            try {
                // The pixel result is multiplied by 10 and truncated, so a parsed 12.5 gives 125.
                widthTwips = (int)(10.0 * SizeParser.parsePixelSize(width));
                widthUnit = WIDTH_TWIPS;
            }
            catch (HtmlParseException ex) {
                Diagnostics.throwIfDebug();
            }
        }
        else if (SizeParser.isPercentSize(width)) {
            try {
                widthPercent = (int)SizeParser.parsePercentSize(width);
                widthUnit = WIDTH_PERCENT;
            }
            catch (HtmlParseException ex) {
                Diagnostics.throwIfDebug();
            }
        }
        else if (StringUtils2.isNumeric(width)) {
            // A bare number is multiplied by 20 and truncated: "36" gives 720, whereas "50%" took
            // the percent branch and gives 50.
            widthTwips = (int)(new Double(width).doubleValue() * 20.0);
            widthUnit = WIDTH_TWIPS;
        }
    }

    public int getTwips() {
        return this.widthTwips;
    }

    public int getPercent() {
        return this.widthPercent;
    }

    public String getUnit() {
        return this.widthUnit;
    }


}
