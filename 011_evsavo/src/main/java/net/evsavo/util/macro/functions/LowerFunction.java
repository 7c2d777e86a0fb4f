/*
 * Implements the spreadsheet LOWER function. The constructor fills the inherited metadata.
 * computeValues evaluates the one argument, converts it to text and returns it in lowercase.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * This implements an EXCEL function.
 */

public class LowerFunction extends BaseFunction
{
	/**
	 * Creates a new instance of LowerFunction
	 */
	public LowerFunction()
	{
		super(1);
		name = "LOWER";
		syntax = "LOWER(text)";
		description = "Converts all letters in a text string to lowercase.";
		paramCount = 1;
		paramNames = new String[] {"Text"};
		paramDescriptions = new String[] {"is the text you want to convert to lowercase."};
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
		// Having no argument at all is an EquationException, not a cell error.
		if (tokens.size() == 0)
			throw new EquationException("Missing parameter for LOWER()", 1);

		Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
		// A null result gives empty text here, where LEN gives "#N/A" for the same input.
		if (objectStringArray == null || objectStringArray[0] == null)
			return new Object[]{""};

		String targetStr = objectStringArray[0].toString();
		// toLowerCase() with no argument follows the JVM default locale, not the locale passed to
		// computeValues.
		return new Object[] {targetStr != null ? targetStr.toLowerCase() : ""}; 
	}
}
