/*
 * Implements the spreadsheet LEN function. The constructor fills the inherited metadata fields
 * with the name, syntax, parameter details and category. computeValues evaluates the single
 * argument token and returns its character count as an Integer. A null result array or a null
 * first value yields the text "#N/A" instead of a number.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * This implements an EXCEL function.
 */

public class LenFunction extends BaseFunction
{
	/**
	 * Creates a new instance of LenFunction
	 */
	public LenFunction()
	{
		super(1);
		name = "LEN";
		syntax = "LEN(text)";
		description = "Returns the number of characters in a text string.";
		paramCount = 1;
		paramNames = new String[] {"Text"};
		paramDescriptions = new String[] {"is the text whose length you want to find."};
		paramTypes = new String[] {"text"};
		category = "Text";
  }

  @Override
  public boolean isVariadic()
  {
    return false;
  }

  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		// With no argument token at all, this throws an EquationException rather than returning a
		// cell error value.
		if (tokens.size() == 0)
			throw new EquationException("Missing parameter for LEN()", 1);

		Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
		if (objectStringArray == null || objectStringArray[0] == null)
			return new Object[]{"#N/A"};

		// Any value is turned into text first, so a Long 123 becomes "123" and gives 3.
		String targetStr = objectStringArray[0].toString();
		// String.length counts UTF-16 code units, so a character outside the Basic Multilingual
		// Plane counts as 2.
		return new Object[] {targetStr != null ? new Integer(targetStr.length()) : new Integer(0)}; 
	}
}
