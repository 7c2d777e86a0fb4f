/*
 * Element tag named "dd", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class DdElement extends HtmlElementTag {
    public DdElement() {
        super("dd");
    }
}
