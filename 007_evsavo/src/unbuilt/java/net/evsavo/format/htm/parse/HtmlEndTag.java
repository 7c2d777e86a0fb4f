/*
 * End marker for the html element, closing the open html tag.
 */
package net.evsavo.format.htm.parse;

class HtmlEndTag extends HtmlElementTag {
    public HtmlEndTag() {
        super("html");
    }
}
