/*
 * Closing tag for the kbd element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlKbdCloseTag
    extends HtmlCloseTag
{
    public HtmlKbdCloseTag()
    {
        super("kbd");
    }
}
