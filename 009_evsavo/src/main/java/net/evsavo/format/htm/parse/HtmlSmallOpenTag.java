/*
 * Opening small tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlSmallOpenTag
    extends HtmlOpenTag
{
    public HtmlSmallOpenTag(String attributes)
    {
        super("small", attributes);
    }
}
