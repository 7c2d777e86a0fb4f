/*
 * Element tag named "caption", built without attribute text.
 */
package net.evsavo.format.htm.parse;

class CaptionElement extends HtmlElementTag {
    public CaptionElement() {
        super("caption");
    }
}
