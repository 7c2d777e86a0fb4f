/*
 * Element node named u, with no behaviour of its own.
 */
package net.evsavo.format.htm.parse;

class UnderlineNode extends HtmlElementTag {

    public UnderlineNode() {
        super(HtmlTagNames.TAG_U);
    }
}
