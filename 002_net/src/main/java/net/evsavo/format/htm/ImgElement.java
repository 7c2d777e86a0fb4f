/*
 * Represents img as an AttributedTag, passing its text up to HtmlTag for attributes.
 */
package net.evsavo.format.htm;

class ImgElement extends AttributedTag {
    public ImgElement(String value) throws HtmlParseException {
        super("img", value);
    }
}
