/*
 * Element node named strong, with no behaviour of its own.
 */
package net.evsavo.format.htm.parse;

class StrongNode extends HtmlElementTag {

    public StrongNode() {
        super(HtmlTagNames.TAG_STRONG);
    }
}
