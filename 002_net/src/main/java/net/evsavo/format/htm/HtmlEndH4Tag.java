/*
 * Closing h4 tag that passes only the name h4 to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndH4Tag extends LeafTag
{
	public HtmlEndH4Tag(final String parameters) throws HtmlParseException
	{
		super("h4");
	}
}
