/*
 * Represents an abbr start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlAbbrTag extends ContainerTag
{

	public HtmlAbbrTag(final String parameters) throws HtmlParseException
	{
		super("abbr", parameters);
	}
}
