/*
 * Length attribute named width that passes its value and tag to LengthAttribute.
 */
package net.evsavo.format.htm.parse;

class WidthAttribute extends LengthAttribute {

    public WidthAttribute(String value, HtmlTag2 tag) {
        super("width", value, tag);
    }
}
