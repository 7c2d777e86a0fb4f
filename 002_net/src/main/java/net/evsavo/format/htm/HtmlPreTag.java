/*
 * Represents a pre start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlPreTag extends ContainerTag
{

	public HtmlPreTag(final String parameters) throws HtmlParseException
	{
		super("pre", parameters);
	}
}
