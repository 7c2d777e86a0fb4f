/*
 * Closing tag for the q element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlQuoteCloseTag
    extends HtmlCloseTag
{
    public HtmlQuoteCloseTag()
    {
        super("q");
    }
}
