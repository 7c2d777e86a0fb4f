/*
 * Declaration tag that passes its name and null as the parameters.
 */
package net.evsavo.format.htm;

class HtmlDeclarationTag extends HtmlTag
{

	public HtmlDeclarationTag(final String name, final String parameters) throws HtmlParseException
	{
		super(name, null);
	}
}
