/*
 * Close tag for h1; it passes only the name h1 to HtmlCloseTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH1CloseTag extends HtmlCloseTag {
    public HtmlH1CloseTag() {
        super("h1");
    }
}
