/*
 * Element node named strike, with no behaviour of its own.
 */
package net.evsavo.format.htm.parse;

class StrikeNode extends HtmlElementTag {

    public StrikeNode() {
        super(HtmlTagNames.TAG_STRIKE);
    }
}
