/*
 * Open tag for h3; it passes its attribute text with the name h3 to HtmlOpenTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH3OpenTag extends HtmlOpenTag {
    public HtmlH3OpenTag(String attrString) {
        super("h3", attrString);
    }
}
