/*
 * Represents a q start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlQTag extends ContainerTag
{
	public HtmlQTag(final String parameters) throws HtmlParseException
	{
		super("q", parameters);
	}
}
