/*
 * Closing tag for the li element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlListItemCloseTag
    extends HtmlCloseTag
{
    public HtmlListItemCloseTag()
    {
        super("li");
    }
}
