/*
 * Closing tag for the p element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlParaCloseTag
    extends HtmlCloseTag
{
    public HtmlParaCloseTag()
    {
        super("p");
    }
}
