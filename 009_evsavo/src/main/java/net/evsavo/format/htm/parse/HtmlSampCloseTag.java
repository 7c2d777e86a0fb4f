/*
 * Closing tag for the samp element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlSampCloseTag
    extends HtmlCloseTag
{
    public HtmlSampCloseTag()
    {
        super("samp");
    }
}
