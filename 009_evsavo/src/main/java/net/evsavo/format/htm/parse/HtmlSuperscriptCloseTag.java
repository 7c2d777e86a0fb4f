/*
 * Closing tag for the sup element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlSuperscriptCloseTag
    extends HtmlCloseTag
{
    public HtmlSuperscriptCloseTag()
    {
        super("sup");
    }
}
