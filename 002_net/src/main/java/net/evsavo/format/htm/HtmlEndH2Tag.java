/*
 * Closing h2 tag that passes only the name h2 to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndH2Tag extends LeafTag
{
	public HtmlEndH2Tag(final String parameters) throws HtmlParseException
	{
		super("h2");
	}
}
