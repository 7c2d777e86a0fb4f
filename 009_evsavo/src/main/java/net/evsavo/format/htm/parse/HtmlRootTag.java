/*
 * Open tag named root with a null attribute string, able to hold children.
 */
package net.evsavo.format.htm.parse;

class HtmlRootTag
    extends HtmlOpenTag
{
    public HtmlRootTag()
    {
        super("root", null);
    }
}
