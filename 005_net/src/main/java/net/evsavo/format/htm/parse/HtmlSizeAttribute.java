/*
 * Converts an HTML size attribute to half points. When parsing fails it falls back to named size
 * "3", and to 20 if that also fails.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.Checks;

class HtmlSizeAttribute extends HtmlTagAttribute {
    /**
     * Always assigned, since every path in the constructor sets it.
     */
    private double sizeHalfPts;

    public HtmlSizeAttribute(String sizeString, HtmlTag tag) {
        super("size", sizeString, tag);

        try {
            sizeHalfPts = HtmlSizeParser.parseSize(sizeString);
        } catch (HtmlParseException ex) {
            try {
                sizeHalfPts = HtmlSizeParser.parseNamedSize("3");
            } catch (HtmlParseException ex2) {
				Checks.check();
                sizeHalfPts = 20; // 10pts in half points
            }
        }
    }

    public double getSizeInHalfPts() {
        return sizeHalfPts;
    }
}
