/*
 * Represents a td start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlTdTag extends ContainerTag
{
	public HtmlTdTag(final String parameters) throws HtmlParseException
	{
		super("td", parameters);
	}
}
