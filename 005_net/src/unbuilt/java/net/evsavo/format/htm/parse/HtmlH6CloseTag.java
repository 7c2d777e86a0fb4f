/*
 * Close tag for h6; it passes only the name h6 to HtmlCloseTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH6CloseTag extends HtmlCloseTag {
    public HtmlH6CloseTag() {
        super("h6");
    }
}
