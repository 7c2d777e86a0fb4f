/*
 * Represents the body tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class BodyElement extends LeafTag {
    public BodyElement(String text) throws HtmlParseException {
        super("body");
    }
}
