/*
 * End marker for an em element, closing the open em tag.
 */
package net.evsavo.format.htm.parse;

class EmEndTag extends HtmlElementTag {
    public EmEndTag() {
        super("em");
    }
}
