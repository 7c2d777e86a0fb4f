/*
 * Represents the big tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class BigElement extends LeafTag {
    public BigElement(String text) throws HtmlParseException {
        super("big");
    }
}
