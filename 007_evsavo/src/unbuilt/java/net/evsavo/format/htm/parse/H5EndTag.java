/*
 * End marker for h5, built on NamedElement rather than HtmlElementTag.
 */
package net.evsavo.format.htm.parse;

class H5EndTag extends NamedElement {
    public H5EndTag() {
        super("h5");
    }
}
