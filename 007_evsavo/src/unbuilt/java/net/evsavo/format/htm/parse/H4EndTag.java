/*
 * End marker for h4, built on NamedElement rather than HtmlElementTag.
 */
package net.evsavo.format.htm.parse;

class H4EndTag extends NamedElement {
    public H4EndTag() {
        super("h4");
    }
}
