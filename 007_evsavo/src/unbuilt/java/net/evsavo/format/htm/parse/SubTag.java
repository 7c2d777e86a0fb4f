/*
 * Container tag named sub, built from the given attribute text.
 */
package net.evsavo.format.htm.parse;

class SubTag extends ContainerTag {

    public SubTag(String tagAttrs) {
        super(HtmlTagNames.TAG_SUB, tagAttrs);
    }
}
