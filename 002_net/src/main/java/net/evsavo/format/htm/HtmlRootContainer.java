/*
 * Gives ContainerTag the name "root" and null in place of tag text, adding nothing else.
 */
package net.evsavo.format.htm;

/**
 * Root container named "root" with no attributes. HtmlTag.parse also maps "root" tag text to it.
 */
class HtmlRootContainer extends ContainerTag
{
	public HtmlRootContainer() throws HtmlParseException
	{
		super("root", null);
	}
}
