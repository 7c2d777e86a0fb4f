/*
 * Closing tag for the i element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlItalicCloseTag
    extends HtmlCloseTag
{
    public HtmlItalicCloseTag()
    {
        super("i");
    }
}
