/*
 * Opening strike tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlStrikeOpenTag
    extends HtmlOpenTag
{
    public HtmlStrikeOpenTag(String attributes)
    {
        super("strike", attributes);
    }
}
