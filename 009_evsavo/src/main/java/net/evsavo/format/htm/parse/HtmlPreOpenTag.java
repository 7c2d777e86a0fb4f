/*
 * Opening pre tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlPreOpenTag
    extends HtmlOpenTag
{
    public HtmlPreOpenTag(String attributes)
    {
        super("pre", attributes);
    }
}
