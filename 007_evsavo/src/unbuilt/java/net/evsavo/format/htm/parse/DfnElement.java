/*
 * Element tag named "dfn", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class DfnElement extends HtmlElementTag {
    public DfnElement() {
        super("dfn");
    }
}
