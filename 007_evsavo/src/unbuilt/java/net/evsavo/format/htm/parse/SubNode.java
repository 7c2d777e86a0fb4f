/*
 * Element node named sub, with no behaviour of its own.
 */
package net.evsavo.format.htm.parse;

class SubNode extends HtmlElementTag {

    public SubNode() {
        super(HtmlTagNames.TAG_SUB);
    }
}
