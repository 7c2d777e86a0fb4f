/*
 * Opening sub tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlSubscriptOpenTag
    extends HtmlOpenTag
{
    public HtmlSubscriptOpenTag(String attributes)
    {
        super("sub", attributes);
    }
}
