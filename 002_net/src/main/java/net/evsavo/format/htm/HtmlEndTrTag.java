/*
 * Closing tr tag that passes only the name tr to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndTrTag extends LeafTag
{
	public HtmlEndTrTag(final String parameters) throws HtmlParseException
	{
		super("tr");
	}
}
