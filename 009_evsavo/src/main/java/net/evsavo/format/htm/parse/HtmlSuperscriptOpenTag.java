/*
 * Opening sup tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlSuperscriptOpenTag
    extends HtmlOpenTag
{
    public HtmlSuperscriptOpenTag(String attributes)
    {
        super("sup", attributes);
    }
}
