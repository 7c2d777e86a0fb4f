/*
 * Element node named span, with no behaviour of its own.
 */
package net.evsavo.format.htm.parse;

class SpanNode extends HtmlElementTag {

    public SpanNode() {
        super(HtmlTagNames.TAG_SPAN);
    }
}
