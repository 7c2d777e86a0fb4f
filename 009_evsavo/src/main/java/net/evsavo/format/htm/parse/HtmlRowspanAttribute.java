/*
 * Rowspan attribute that passes its name, value and tag to the cell span base.
 */
package net.evsavo.format.htm.parse;

class HtmlRowspanAttribute
    extends HtmlCellSpanAttribute
{
    public HtmlRowspanAttribute(String value, HtmlTag tag)
    {
        super("rowspan", value, tag);
    }
}
