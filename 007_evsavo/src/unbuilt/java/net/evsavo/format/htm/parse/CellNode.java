/*
 * Element node for a table cell, named td unless another name is given.
 */
package net.evsavo.format.htm.parse;

class CellNode extends HtmlElementTag {

    public CellNode() {
        super(HtmlTagNames.TAG_TD);
    }

    public CellNode(String tagName) {
        super(tagName);
    }
}
