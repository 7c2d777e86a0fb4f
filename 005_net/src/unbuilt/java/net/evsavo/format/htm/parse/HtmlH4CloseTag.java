/*
 * Close tag for h4; it passes only the name h4 to HtmlCloseTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH4CloseTag extends HtmlCloseTag {
    public HtmlH4CloseTag() {
        super("h4");
    }
}
