/*
 * End marker for a font element, closing the open font tag.
 */
package net.evsavo.format.htm.parse;

class FontEndTag extends HtmlElementTag {
    public FontEndTag() {
        super("font");
    }
}
