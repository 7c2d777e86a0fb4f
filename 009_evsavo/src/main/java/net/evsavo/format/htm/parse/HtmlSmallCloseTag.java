/*
 * Closing tag for the small element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlSmallCloseTag
    extends HtmlCloseTag
{
    public HtmlSmallCloseTag()
    {
        super("small");
    }
}
