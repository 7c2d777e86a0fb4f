/*
 * Represents the h6 tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class H6Element extends LeafTag {
    public H6Element(String text) throws HtmlParseException {
        super("h6");
    }
}
