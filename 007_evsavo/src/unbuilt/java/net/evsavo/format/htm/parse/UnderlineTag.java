/*
 * Container tag named u, built from the given attribute text.
 */
package net.evsavo.format.htm.parse;

class UnderlineTag extends ContainerTag {

    public UnderlineTag(String tagAttrs) {
        super(HtmlTagNames.TAG_U, tagAttrs);
    }
}
