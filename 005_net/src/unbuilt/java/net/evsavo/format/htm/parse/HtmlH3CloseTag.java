/*
 * Close tag for h3; it passes only the name h3 to HtmlCloseTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH3CloseTag extends HtmlCloseTag {
    public HtmlH3CloseTag() {
        super("h3");
    }
}
