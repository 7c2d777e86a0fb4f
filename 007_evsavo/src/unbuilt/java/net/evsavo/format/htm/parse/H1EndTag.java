/*
 * End marker for h1, built on NamedElement rather than HtmlElementTag.
 */
package net.evsavo.format.htm.parse;

class H1EndTag extends NamedElement {
    public H1EndTag() {
        super("h1");
    }
}
