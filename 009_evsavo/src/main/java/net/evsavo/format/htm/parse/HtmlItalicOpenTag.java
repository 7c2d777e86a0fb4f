/*
 * Opening i tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlItalicOpenTag
    extends HtmlOpenTag
{
    public HtmlItalicOpenTag(String attributes)
    {
        super("i", attributes);
    }
}
