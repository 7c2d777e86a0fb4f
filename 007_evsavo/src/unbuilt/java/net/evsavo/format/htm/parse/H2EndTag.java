/*
 * End marker for h2, built on NamedElement rather than HtmlElementTag.
 */
package net.evsavo.format.htm.parse;

class H2EndTag extends NamedElement {
    public H2EndTag() {
        super("h2");
    }
}
