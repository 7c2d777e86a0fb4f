/*
 * Element node named ul, with no behaviour of its own.
 */
package net.evsavo.format.htm.parse;

class UnorderedListNode extends HtmlElementTag {

    public UnorderedListNode() {
        super(HtmlTagNames.TAG_UL);
    }
}
