/*
 * Opening p tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlParaOpenTag
    extends HtmlOpenTag
{
    public HtmlParaOpenTag(String attributes)
    {
        super("p", attributes);
    }
}
