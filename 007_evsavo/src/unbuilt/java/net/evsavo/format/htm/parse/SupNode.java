/*
 * Element node named sup, with no behaviour of its own.
 */
package net.evsavo.format.htm.parse;

class SupNode extends HtmlElementTag {

    public SupNode() {
        super(HtmlTagNames.TAG_SUP);
    }
}
