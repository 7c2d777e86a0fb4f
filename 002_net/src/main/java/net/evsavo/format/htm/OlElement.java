/*
 * Represents the ol tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class OlElement extends LeafTag {
    public OlElement(String text) throws HtmlParseException {
        super("ol");
    }
}
