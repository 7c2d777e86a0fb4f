/*
 * An HtmlIntAttribute named rowspan, so its value is parsed and raised to at least 1.
 */
package net.evsavo.format.htm;

class HtmlRowspanAttribute extends HtmlIntAttribute
{
	public HtmlRowspanAttribute(final String value, final HtmlTag source) throws HtmlParseException
	{
		super("rowspan", value, source);
	}
}
