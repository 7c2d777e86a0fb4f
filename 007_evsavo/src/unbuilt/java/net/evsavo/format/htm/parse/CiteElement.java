/*
 * Element tag named "cite", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class CiteElement extends HtmlElementTag {
    public CiteElement() {
        super("cite");
    }
}
