/*
 * Opening td tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlTableCellOpenTag
    extends HtmlOpenTag
{
    public HtmlTableCellOpenTag(String attributes)
    {
        super("td", attributes);
    }
}
