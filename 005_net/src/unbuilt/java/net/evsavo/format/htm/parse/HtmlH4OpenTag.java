/*
 * Open tag for h4; it passes its attribute text with the name h4 to HtmlOpenTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH4OpenTag extends HtmlOpenTag {
    public HtmlH4OpenTag(String attrString) {
        super("h4", attrString);
    }
}
