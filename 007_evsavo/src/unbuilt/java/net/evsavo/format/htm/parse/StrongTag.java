/*
 * Container tag named strong, built from the given attribute text.
 */
package net.evsavo.format.htm.parse;

class StrongTag extends ContainerTag {

    public StrongTag(String tagAttrs) {
        super(HtmlTagNames.TAG_STRONG, tagAttrs);
    }
}
