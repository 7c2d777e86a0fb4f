/*
 * Implements a two-parameter text function that returns the leading characters of a string.
 * computeValues evaluates the first token to text and reads an optional second token as a
 * character count that defaults to 1. It limits that count to the text length and returns
 * substring(0, count) as a one-element array. A null text, a non-numeric count or a negative count
 * gives "#N/A" instead of throwing.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * This implements an EXCEL function.
 */

public class LeftFunction extends BaseFunction
{
	/**
		 * Creates a new instance of LeftFunction
		 */
	public LeftFunction()
	{
		super(1);
		name = "LEFT";
		syntax = "LEFT(text,num_chars)";
		description = "Returns the characters from the right of a text string, given a length.";
		paramCount = 2;
		paramNames = new String[] {"Text", "Num_chars"};
		paramDescriptions = new String[] {"is the text string from which you want to extract characters.", "specifies how many characters to return from the right of Text."};
		paramTypes = new String[] {"text", "number"};
		category = "Text";
	}

	/**
	 * Returning false marks the parameter count as fixed rather than open-ended.
	 */
	@Override
	public boolean isVariadic()
	{
		return false;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		// With no tokens at all the call fails with an EquationException rather than returning an
		// error value.
		if (tokens.size() == 0)
			throw new EquationException("Missing parameter for RIGHT()", 1);
		if (tokens.size() < 1)
			return new Object[]{"#N/A"};

		// evaluate returns an array, and only its first element is used as the text.
		Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
		// A missing or null text argument gives #N/A.
		if (objectStringArray == null || objectStringArray[0] == null)
			return new Object[]{"#N/A"};

		String targetString = objectStringArray[0].toString();

		// Without a second argument the count defaults to 1.
		int nchars = 1;
		if (tokens.size() == 2)
		{
	    Object[] objectStartIndexArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
			if (objectStartIndexArray == null || objectStartIndexArray[0] == null
					|| !(objectStartIndexArray[0] instanceof Number))
				return new Object[]{"#N/A"};

			Number len = (Number)objectStartIndexArray[0];
			// intValue() truncates a fractional count, so 2.9 gives 2.
			nchars = len.intValue();
		}

		// A count longer than the text is clamped, so ("abc", 5) returns "abc". A negative count
		// gives #N/A, and zero returns "".
		if (nchars > targetString.length())
			nchars = targetString.length();
		else if (nchars < 0)
		  return new Object[]{"#N/A"};

	 // For example ("report", 3) returns "rep".
	 return new Object[] {targetString.substring(0, nchars)}; 
	}
}
