/*
 * Closing tag for the ol element, which takes no attributes.
 */
package net.evsavo.format.htm.parse;

class HtmlOrderedListCloseTag
    extends HtmlCloseTag
{
    public HtmlOrderedListCloseTag()
    {
        super("ol");
    }
}
