/*
 * Closing tag for the strong element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlStrongCloseTag
    extends HtmlCloseTag
{
    public HtmlStrongCloseTag()
    {
        super("strong");
    }
}
