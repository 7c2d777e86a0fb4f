/*
 * Turns a border attribute into a width in twips. A bare number is taken as pixels, other text is
 * cut down to its number plus px, and the result of parsePxSize is multiplied by ten and truncated
 * to an int.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.util.StringUtil;

class HtmlBorderAttribute extends HtmlTagAttribute {
    private int widthTwips;

    public HtmlBorderAttribute(String widthString, HtmlTag tag) {
        super("border", widthString, tag);

        // Blank, numberless or unparsable values all give a width of 0.
        if (widthString == null || widthString.trim().length() <= 0) {
            widthTwips = 0;
            return;
        }
        widthString = widthString.trim();

        // For example, "2" becomes "2px" here.
        if (StringUtil.isNumeric(widthString))
            widthString = widthString + "px";

        // Text that is not already a px size is reduced to its number by extractNumber.
        if (!HtmlSizeParser.isPxSize(widthString)) {
            widthString = StringUtil.extractNumber(widthString);
            if (widthString == null) {
                widthTwips = 0;
                return;
            } else
                widthString += "px";
        }

        try {
            widthTwips = (int) (10.0 * HtmlSizeParser.parsePxSize(widthString));
        }
        catch (HtmlParseException ex) {
            widthTwips = 0;
        }
    }

    public int getWidthTwips() {
        return widthTwips;
    }
}
