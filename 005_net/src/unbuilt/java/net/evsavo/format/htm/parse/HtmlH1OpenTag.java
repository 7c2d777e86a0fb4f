/*
 * Open tag for h1; it passes its attribute text with the name h1 to HtmlOpenTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH1OpenTag extends HtmlOpenTag {
    public HtmlH1OpenTag(String attrString) {
        super("h1", attrString);
    }
}
