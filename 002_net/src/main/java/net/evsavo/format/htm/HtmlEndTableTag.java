/*
 * Closing table tag that passes only the name table to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndTableTag extends LeafTag
{
	public HtmlEndTableTag(final String parameters) throws HtmlParseException
	{
		super("table");
	}
}
