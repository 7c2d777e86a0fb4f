/*
 * Container tag named samp, built from the given attribute text.
 */
package net.evsavo.format.htm.parse;

class SampTag extends ContainerTag {

    public SampTag(String tagAttrs) {
        super(HtmlTagNames.TAG_SAMP, tagAttrs);
    }
}
