/*
 * Holds a literal whole number as a long. computeValues returns it boxed in a one-element array.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A token for a literal number.
 */
public class NumberToken extends Token
{
	/**
	 * Set only by the String constructor, so it stays null when the token is built from a Long.
	 */
	public String text;
	long value;

	public NumberToken(Long val)
	{
		super(0);
		value = val;
	}

	public NumberToken(String val)
	{
		super(0);
		text = val;
		// Long.parseLong throws NumberFormatException for text that is not digits or is beyond the
		// long range.
		value = Long.parseLong(val);
	}

	// negates the value
	@Override
	public void negate()
	{
		// Only value changes sign; text keeps the digits as parsed.
		value = -value;
	}

	@Override
	public boolean isArrayArgument()
	{
		return true;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
	{
		return new Object[] {value};
	}

  @Override
  public String toString()
	{
		return Long.toString(value);
	}
}
