/*
 * Closing dfn tag that passes only the name dfn to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndDfnTag extends LeafTag
{
	public HtmlEndDfnTag(final String parameters) throws HtmlParseException
	{
		super("dfn");
	}
}
