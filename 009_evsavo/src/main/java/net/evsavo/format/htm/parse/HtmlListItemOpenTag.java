/*
 * Opening li tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlListItemOpenTag
    extends HtmlOpenTag
{
    public HtmlListItemOpenTag(String attributes)
    {
        super("li", attributes);
    }
}
