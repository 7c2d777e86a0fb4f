/*
 * Represents the h5 tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class H5Element extends LeafTag {
    public H5Element(String text) throws HtmlParseException {
        super("h5");
    }
}
