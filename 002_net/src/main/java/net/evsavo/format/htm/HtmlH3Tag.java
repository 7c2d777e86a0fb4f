/*
 * Represents an h3 start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlH3Tag extends ContainerTag
{
	public HtmlH3Tag(final String parameters) throws HtmlParseException
	{
		super("h3", parameters);
	}
}
