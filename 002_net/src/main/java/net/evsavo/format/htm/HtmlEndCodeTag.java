/*
 * Closing code tag that passes only the name code to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndCodeTag extends LeafTag
{
	public HtmlEndCodeTag(final String parameters) throws HtmlParseException
	{
		super("code");
	}
}
