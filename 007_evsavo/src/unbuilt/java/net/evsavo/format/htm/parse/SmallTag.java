/*
 * Container tag named small, built from the given attribute text.
 */
package net.evsavo.format.htm.parse;

class SmallTag extends ContainerTag {

    public SmallTag(String tagAttrs) {
        super(HtmlTagNames.TAG_SMALL, tagAttrs);
    }
}
