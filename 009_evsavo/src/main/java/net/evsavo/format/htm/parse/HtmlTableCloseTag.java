/*
 * Closing tag for the table element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlTableCloseTag
    extends HtmlCloseTag
{
    public HtmlTableCloseTag()
    {
        super("table");
    }
}
