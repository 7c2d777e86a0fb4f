/*
 * Closing tag for the strike element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlStrikeCloseTag
    extends HtmlCloseTag
{
    public HtmlStrikeCloseTag()
    {
        super("strike");
    }
}
