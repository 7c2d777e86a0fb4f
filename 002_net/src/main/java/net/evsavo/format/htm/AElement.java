/*
 * Represents the a tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class AElement extends LeafTag {
    public AElement(String text) throws HtmlParseException {
        super("a");
    }
}
