/*
 * Container tag named span, built from the given attribute text.
 */
package net.evsavo.format.htm.parse;

class SpanTag extends ContainerTag {

    public SpanTag(String tagAttrs) {
        super(HtmlTagNames.TAG_SPAN, tagAttrs);
    }
}
