/*
 * Parsed br element, handed to AttributedTag with its attribute string.
 */
package net.evsavo.format.htm;

class BrTag extends AttributedTag {

    public BrTag(String attrs) throws HtmlParseException {
        super("br", attrs);
    }

}
