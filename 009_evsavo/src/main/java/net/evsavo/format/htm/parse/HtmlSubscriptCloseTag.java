/*
 * Closing tag for the sub element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlSubscriptCloseTag
    extends HtmlCloseTag
{
    public HtmlSubscriptCloseTag()
    {
        super("sub");
    }
}
