/*
 * Opening kbd tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlKbdOpenTag
    extends HtmlOpenTag
{
    public HtmlKbdOpenTag(String attributes)
    {
        super("kbd", attributes);
    }
}
