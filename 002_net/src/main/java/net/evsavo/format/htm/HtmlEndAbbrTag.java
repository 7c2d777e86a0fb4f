/*
 * Closing abbr tag that passes only the name abbr to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndAbbrTag extends LeafTag
{
	public HtmlEndAbbrTag(final String parameters) throws HtmlParseException
	{
		super("abbr");
	}
}
