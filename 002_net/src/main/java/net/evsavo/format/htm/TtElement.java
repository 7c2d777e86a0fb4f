/*
 * Represents the tt tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class TtElement extends LeafTag {
    public TtElement(String text) throws HtmlParseException {
        super("tt");
    }
}
