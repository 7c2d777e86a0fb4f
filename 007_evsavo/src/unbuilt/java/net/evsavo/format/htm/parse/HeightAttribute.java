/*
 * Length attribute named "height"; LengthAttribute parses it into twips, pixels or percent.
 */
package net.evsavo.format.htm.parse;

class HeightAttribute extends LengthAttribute {
    public HeightAttribute(String value, HtmlTag2 tag) {
        super("height", value, tag);
    }
}
