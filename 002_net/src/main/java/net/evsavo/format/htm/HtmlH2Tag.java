/*
 * Represents an h2 start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlH2Tag extends ContainerTag
{
	public HtmlH2Tag(final String parameters) throws HtmlParseException
	{
		super("h2", parameters);
	}
}
