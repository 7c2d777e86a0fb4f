/*
 * Closing td tag that passes only the name td to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndTdTag extends LeafTag
{
	public HtmlEndTdTag(final String parameters) throws HtmlParseException
	{
		super("td");
	}
}
