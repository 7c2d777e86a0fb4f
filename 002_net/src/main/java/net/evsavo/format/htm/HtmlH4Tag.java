/*
 * Represents an h4 start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlH4Tag extends ContainerTag
{
	public HtmlH4Tag(final String parameters) throws HtmlParseException
	{
		super("h4", parameters);
	}
}
