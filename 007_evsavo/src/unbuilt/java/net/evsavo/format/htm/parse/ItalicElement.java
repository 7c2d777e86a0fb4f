/*
 * Element tag named "i", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class ItalicElement extends HtmlElementTag {
    public ItalicElement() {
        super("i");
    }
}
