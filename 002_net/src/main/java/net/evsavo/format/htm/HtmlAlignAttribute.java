/*
 * Builds an Attribute2 named align from the given value and source tag.
 */
package net.evsavo.format.htm;

class HtmlAlignAttribute extends Attribute2
{
	public HtmlAlignAttribute(final String value, final HtmlTag source)
	{
		super("align", value, source);
	}
}
