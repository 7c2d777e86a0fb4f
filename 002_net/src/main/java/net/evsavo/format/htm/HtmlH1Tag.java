/*
 * Represents an h1 start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlH1Tag extends ContainerTag
{
	public HtmlH1Tag(final String parameters) throws HtmlParseException
	{
		super("h1", parameters);
	}
}
