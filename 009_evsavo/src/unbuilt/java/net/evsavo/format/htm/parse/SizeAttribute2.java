package net.evsavo.format.htm.parse;

import net.evsavo.env.Diagnostics;

/**
 * A size attribute.  The class always ends up with a size value, falling back to a
 * default when the value string cannot be parsed.
 */
class SizeAttribute2 extends HtmlAttribute {

    /**
     * Holds the value in SizeParser's units: index sizes are taken from the table, while pt, px
     * and plain numbers are doubled.
     */
    private double size;

    /**
     * Constructs a SizeAttribute2 from a value.
     *
     * @param value Value of the size attribute
     * @param owner Tag that owns the attribute
     */
    public SizeAttribute2(String value, HtmlElement2 owner) {
        super("size", value, owner);

        //	Sort out values (correctly or not)
        try {
            // Any value parseSize rejects falls back to font index 3.
            size = SizeParser.parseSize(value);
        } catch (HtmlParseException hpe) {
            //	Just go with a default font size
            try {
                size = SizeParser.parseFontSizeIndex("3");
            } catch (HtmlParseException hpe2) {
                Diagnostics.exceptionCaught();
                // 20 is the table value for index 3, so both fallbacks give the same size.
                size = 20;
            }
        }
    }

    /**
     * Returns the parsed size.
     *
     * @return The parsed size
     */
    public double getSize() {
        return size;
    }
}
