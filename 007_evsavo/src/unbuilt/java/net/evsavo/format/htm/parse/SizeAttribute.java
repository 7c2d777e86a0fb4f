/*
 * Size attribute that turns its value into a number with FontSizes.parseSize when it is
 * constructed.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.Diagnostics;

class SizeAttribute extends Attribute {

    private double size;

    public SizeAttribute(String value, HtmlTag2 tag) {
        super("size", value, tag);

        try {
            size=FontSizes.parseSize(value) ;
        } catch (HtmlParseException ex) {
            // Values that cannot be parsed fall back to legacy size 3, which gives 20.
            try {
                size=FontSizes.parseLegacySize("3");
            } catch (HtmlParseException ex2) {
                Diagnostics.trap();
                size=20; // value of legacy font size 3
            }
        }
    }

    public double getSize() {
        return size;
    }
}
