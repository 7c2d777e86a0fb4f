/*
 * An HtmlIntAttribute named colspan, so its value is parsed and raised to at least 1.
 */
package net.evsavo.format.htm;

class HtmlColspanAttribute extends HtmlIntAttribute
{
	public HtmlColspanAttribute(final String value, final HtmlTag source) throws HtmlParseException
	{
		super("colspan", value, source);
	}
}
