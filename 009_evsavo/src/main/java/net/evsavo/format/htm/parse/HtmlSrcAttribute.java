/*
 * Src attribute that passes its value and owning tag to the base.
 */
package net.evsavo.format.htm.parse;

class HtmlSrcAttribute
    extends HtmlTagAttribute
{
    public HtmlSrcAttribute(String value, HtmlTag tag)
    {
        super("src", value, tag);
    }
}
