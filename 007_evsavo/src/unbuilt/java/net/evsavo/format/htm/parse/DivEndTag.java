/*
 * End marker for a div, matched against the open div tag.
 */
package net.evsavo.format.htm.parse;

class DivEndTag extends HtmlElementTag {
    public DivEndTag() {
        super("div");
    }
}
