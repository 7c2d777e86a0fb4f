/*
 * Href attribute that passes its value and owning tag to the base.
 */
package net.evsavo.format.htm.parse;

class HtmlHrefAttribute
    extends HtmlTagAttribute
{
    public HtmlHrefAttribute(String value, HtmlTag tag)
    {
        super("href", value, tag);
    }
}
