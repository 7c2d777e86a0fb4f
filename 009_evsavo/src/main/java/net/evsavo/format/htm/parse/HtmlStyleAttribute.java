/*
 * Style attribute whose value is also parsed as CSS and set on the owning tag.
 */
package net.evsavo.format.htm.parse;

class HtmlStyleAttribute
    extends HtmlTagAttribute
{
    public HtmlStyleAttribute(String value, HtmlTag tag)
    {
        super("style", value, tag);

        tag.setCssAttributes(new CssStyleParser(value).getAttributes());
    }
}
