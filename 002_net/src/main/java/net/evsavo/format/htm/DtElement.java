/*
 * Represents the dt tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class DtElement extends LeafTag {
    public DtElement(String text) throws HtmlParseException {
        super("dt");
    }
}
