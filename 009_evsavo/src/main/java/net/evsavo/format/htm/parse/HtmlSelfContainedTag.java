/*
 * Base for tags with no children, such as img, adding nothing to the base tag.
 */
package net.evsavo.format.htm.parse;

abstract class HtmlSelfContainedTag
    extends HtmlTag
{
    protected HtmlSelfContainedTag(String name, String attributes)
    {
        super(name, attributes);
    }
}
