/*
 * Container tag for a table cell; the name defaults to td, and the attribute text is passed
 * through.
 */
package net.evsavo.format.htm.parse;

class CellTag extends ContainerTag {

    public CellTag(String tagAttrs) {
        super(HtmlTagNames.TAG_TD, tagAttrs);
    }

    public CellTag(String tagName, String tagAttrs) {
        super(tagName, tagAttrs);
    }
}
