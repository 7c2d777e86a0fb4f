/*
 * Closing tag for the tr element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlTableRowCloseTag
    extends HtmlCloseTag
{
    public HtmlTableRowCloseTag()
    {
        super("tr");
    }
}
