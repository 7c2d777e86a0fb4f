package net.evsavo.format.htm;

/**
 * Root container named "root" with no attributes. HtmlTag.parse also maps "root" tag text to it.
 */
class HtmlRootTag2 extends ContainerTag
{
	public HtmlRootTag2() throws HtmlParseException
	{
		super("root", null);
	}
}
