/*
 * Closing tag for the td element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlTableCellCloseTag
    extends HtmlCloseTag
{
    public HtmlTableCellCloseTag()
    {
        super("td");
    }
}
