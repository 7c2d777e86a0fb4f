/*
 * Represents an acronym start tag, passing its name and raw parameters to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlAcronymTag extends ContainerTag
{
	public HtmlAcronymTag(final String parameters) throws HtmlParseException
	{
		super("acronym", parameters);
	}
}
