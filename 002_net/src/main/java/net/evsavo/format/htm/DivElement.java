/*
 * Represents the div tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class DivElement extends LeafTag {
    public DivElement(String text) throws HtmlParseException {
        super("div");
    }
}
