/*
 * Closing tag for the span element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlSpanCloseTag
    extends HtmlCloseTag
{
    public HtmlSpanCloseTag()
    {
        super("span");
    }
}
