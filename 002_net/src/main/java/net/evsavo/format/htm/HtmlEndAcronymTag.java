/*
 * Closing acronym tag that passes only the name acronym to LeafTag.
 */
package net.evsavo.format.htm;

class HtmlEndAcronymTag extends LeafTag
{
	public HtmlEndAcronymTag(final String parameters) throws HtmlParseException
	{
		super("acronym");
	}
}
