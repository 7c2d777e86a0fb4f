/*
 * Open tag for h2; it passes its attribute text with the name h2 to HtmlOpenTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH2OpenTag extends HtmlOpenTag {
    public HtmlH2OpenTag(String attrString) {
        super("h2", attrString);
    }
}
