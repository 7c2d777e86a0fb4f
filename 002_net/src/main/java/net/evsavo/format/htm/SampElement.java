/*
 * Represents the samp tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class SampElement extends LeafTag {
    public SampElement(String text) throws HtmlParseException {
        super("samp");
    }
}
