/*
 * Opening q tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlQuoteOpenTag
    extends HtmlOpenTag
{
    public HtmlQuoteOpenTag(String attributes)
    {
        super("q", attributes);
    }
}
