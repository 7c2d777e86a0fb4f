/*
 * Element node named small, with no behaviour of its own.
 */
package net.evsavo.format.htm.parse;

class SmallNode extends HtmlElementTag {

    public SmallNode() {
        super(HtmlTagNames.TAG_SMALL);
    }
}
