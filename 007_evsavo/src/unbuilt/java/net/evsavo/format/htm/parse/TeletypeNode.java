/*
 * Element node named tt, with no behaviour of its own.
 */
package net.evsavo.format.htm.parse;

class TeletypeNode extends HtmlElementTag {

    public TeletypeNode() {
        super(HtmlTagNames.TAG_TT);
    }
}
