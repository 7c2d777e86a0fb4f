/*
 * Closing tag for the pre element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlPreCloseTag
    extends HtmlCloseTag
{
    public HtmlPreCloseTag()
    {
        super("pre");
    }
}
