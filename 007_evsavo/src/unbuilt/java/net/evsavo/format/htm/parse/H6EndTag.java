/*
 * End marker for h6, built on NamedElement rather than HtmlElementTag.
 */
package net.evsavo.format.htm.parse;

class H6EndTag extends NamedElement {
    public H6EndTag() {
        super("h6");
    }
}
