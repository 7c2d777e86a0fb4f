/*
 * Container tag named strike, built from the given attribute text.
 */
package net.evsavo.format.htm.parse;

class StrikeTag extends ContainerTag {

    public StrikeTag(String tagAttrs) {
        super(HtmlTagNames.TAG_STRIKE, tagAttrs);
    }
}
