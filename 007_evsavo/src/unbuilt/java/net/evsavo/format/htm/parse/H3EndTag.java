/*
 * End marker for h3, built on NamedElement rather than HtmlElementTag.
 */
package net.evsavo.format.htm.parse;

class H3EndTag extends NamedElement {
    public H3EndTag() {
        super("h3");
    }
}
