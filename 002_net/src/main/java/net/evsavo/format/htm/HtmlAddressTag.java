/*
 * Represents an address start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlAddressTag extends ContainerTag
{
	public HtmlAddressTag(final String parameters) throws HtmlParseException
	{
		super("address", parameters);
	}
}
