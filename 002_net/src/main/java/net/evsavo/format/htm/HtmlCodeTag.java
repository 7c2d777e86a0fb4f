/*
 * Represents a code start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlCodeTag extends ContainerTag
{

	public HtmlCodeTag(final String parameters) throws HtmlParseException
	{
		super("code", parameters);
	}
}
