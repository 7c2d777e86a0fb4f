/*
 * Open tag for h6; it passes its attribute text with the name h6 to HtmlOpenTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH6OpenTag extends HtmlOpenTag {
    public HtmlH6OpenTag(String attrString) {
        super("h6", attrString);
    }
}
