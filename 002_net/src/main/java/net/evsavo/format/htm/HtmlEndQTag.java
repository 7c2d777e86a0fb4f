/*
 * Closing q tag that passes only the name q to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndQTag extends LeafTag
{
	public HtmlEndQTag(final String parameters) throws HtmlParseException
	{
		super("q");
	}
}
