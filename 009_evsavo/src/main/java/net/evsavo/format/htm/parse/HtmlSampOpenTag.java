/*
 * Opening samp tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlSampOpenTag
    extends HtmlOpenTag
{
    public HtmlSampOpenTag(String attributes)
    {
        super("samp", attributes);
    }
}
