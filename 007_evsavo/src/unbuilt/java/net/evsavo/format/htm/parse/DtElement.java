/*
 * Element tag named "dt", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class DtElement extends HtmlElementTag {
    public DtElement() {
        super("dt");
    }
}
