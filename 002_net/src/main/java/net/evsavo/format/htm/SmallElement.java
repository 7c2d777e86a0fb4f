/*
 * Represents the small tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class SmallElement extends LeafTag {
    public SmallElement(String text) throws HtmlParseException {
        super("small");
    }
}
