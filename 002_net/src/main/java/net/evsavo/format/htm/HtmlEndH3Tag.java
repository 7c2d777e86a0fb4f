/*
 * Closing h3 tag that passes only the name h3 to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndH3Tag extends LeafTag
{
	public HtmlEndH3Tag(final String parameters) throws HtmlParseException
	{
		super("h3");
	}
}
