/*
 * End marker for a p element, closing the open p tag.
 */
package net.evsavo.format.htm.parse;

class ParagraphEndTag extends HtmlElementTag {
    public ParagraphEndTag() {
        super("p");
    }
}
