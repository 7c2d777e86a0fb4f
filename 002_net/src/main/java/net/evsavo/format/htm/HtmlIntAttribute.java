/*
 * Parses an attribute value as a decimal int. A parse failure, including a null or space-padded
 * value, is wrapped in HtmlParseException, and values below 1 are raised to 1.
 */
package net.evsavo.format.htm;

class HtmlIntAttribute extends Attribute2
{
	private int intValue;

	protected HtmlIntAttribute(final String name, final String value, final HtmlTag source) throws HtmlParseException
	{
		super(name, value, source);
		try
		{
			intValue = Integer.parseInt(value);
		}
		catch (NumberFormatException nfe)
		{
			throw new HtmlParseException("Invalid " + name + " value: " + value + ".  Value must be an integer.", nfe);
		}

		// For example, "0" and "-2" both become 1, while "3" stays 3.
		if (intValue < 1)
			intValue = 1;
	}

	public int getValue4()
	{
		return intValue;
	}
}
