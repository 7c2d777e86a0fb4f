/*
 * Close tag for h2; it passes only the name h2 to HtmlCloseTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH2CloseTag extends HtmlCloseTag {
    public HtmlH2CloseTag() {
        super("h2");
    }
}
