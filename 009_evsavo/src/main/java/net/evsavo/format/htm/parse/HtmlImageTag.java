/*
 * Img tag with no closing tag, built from an attribute string.
 */
package net.evsavo.format.htm.parse;

class HtmlImageTag
    extends HtmlSelfContainedTag
{
    public HtmlImageTag(String attributes)
    {
        super("img", attributes);
    }
}
