/*
 * Represents the dd tag as a LeafTag; its text argument is unused.
 */
package net.evsavo.format.htm;

class DdElement extends LeafTag {
    public DdElement(String text) throws HtmlParseException {
        super("dd");
    }
}
