/*
 * Closing pre tag that passes only the name pre to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndPreTag extends LeafTag
{
	public HtmlEndPreTag(final String parameters) throws HtmlParseException
	{
		super("pre");
	}
}
