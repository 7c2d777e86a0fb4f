package net.evsavo.format.htm.parse;

import net.evsavo.env.DebugTrace;

/**
 * Represents an HTML "size" attribute
 */
class HtmlSizeAttribute extends HtmlTagAttribute {
    private double sizeHalfPts;

    public HtmlSizeAttribute(String value, HtmlTag owner) {
        super("size", value, owner);

        try {
            // Caters for common case where number attribute is used correctly.
            this.sizeHalfPts = SizeParser.parseSize(value);
        } catch (HtmlParseException e) {
            // fall back to the default keyword size
            try {
                // Any size that cannot be parsed falls back to keyword size "3".
                this.sizeHalfPts = SizeParser.parseKeywordSize("3");
            } catch (HtmlParseException extremeDoubletedCase) {
                // this should never be reached, but just in case...
                DebugTrace.trace();
                // This is the last resort when even the keyword lookup fails: 20 half-points,
                // which is 10 points.
                this.sizeHalfPts = 20.0;
            }
        }
    }

    public double getSizeInHalfPts() {
        return sizeHalfPts;
    }
}
