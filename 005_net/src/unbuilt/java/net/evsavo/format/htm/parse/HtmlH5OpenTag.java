/*
 * Open tag for h5; it passes its attribute text with the name h5 to HtmlOpenTag.
 */
package net.evsavo.format.htm.parse;

class HtmlH5OpenTag extends HtmlOpenTag {
    public HtmlH5OpenTag(String attrString) {
        super("h5", attrString);
    }
}
