/*
 * Container tag named tt, built from the given attribute text.
 */
package net.evsavo.format.htm.parse;

class TeletypeTag extends ContainerTag {

    public TeletypeTag(String tagAttrs) {
        super(HtmlTagNames.TAG_TT, tagAttrs);
    }
}
