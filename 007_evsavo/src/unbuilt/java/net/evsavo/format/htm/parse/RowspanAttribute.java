/*
 * Integer rowspan attribute of a cell, lowered when an empty following row is removed.
 */
package net.evsavo.format.htm.parse;

class RowspanAttribute extends IntegerAttribute {

    public RowspanAttribute(String value, HtmlTag2 tag) {
        super("rowspan", value, tag);
    }

}
