/*
 * Close tag for h5; it passes only the name h5 to HtmlCloseTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH5CloseTag extends HtmlCloseTag {
    public HtmlH5CloseTag() {
        super("h5");
    }
}
