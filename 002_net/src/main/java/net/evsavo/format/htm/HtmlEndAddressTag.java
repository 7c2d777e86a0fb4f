/*
 * Closing address tag that passes only the name address to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndAddressTag extends LeafTag
{
	public HtmlEndAddressTag(final String parameters) throws HtmlParseException
	{
		super("address");
	}
}
