/*
 * Opening strong tag that can hold children and an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlStrongOpenTag
    extends HtmlOpenTag
{
    public HtmlStrongOpenTag(String attributes)
    {
        super("strong", attributes);
    }
}
