/*
 * Element tag whose name is given by the caller rather than fixed.
 */
package net.evsavo.format.htm.parse;

class NamedElement extends HtmlElementTag {
    public NamedElement(String tagName) {
        super(tagName);
    }
}
