/*
 * Container tag named sup, built from the given attribute text.
 */
package net.evsavo.format.htm.parse;

class SupTag extends ContainerTag {

    public SupTag(String tagAttrs) {
        super(HtmlTagNames.TAG_SUP, tagAttrs);
    }
}
