/*
 * Opening span tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlSpanOpenTag
    extends HtmlOpenTag
{
    public HtmlSpanOpenTag(String attributes)
    {
        super("span", attributes);
    }
}
