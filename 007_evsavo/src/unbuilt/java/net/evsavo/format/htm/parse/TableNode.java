/*
 * Element node named table, with no behaviour of its own.
 */
package net.evsavo.format.htm.parse;

class TableNode extends HtmlElementTag {

    public TableNode() {
        super(HtmlTagNames.TAG_TABLE);
    }
}
