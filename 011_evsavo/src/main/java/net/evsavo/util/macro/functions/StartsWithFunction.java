/*
 * Implements StartsWith. It checks whether the text form of the first argument begins with the
 * text form of the second. Either argument evaluating to null gives "#N/A". Otherwise the result
 * is a Boolean from String.startsWith.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * This implements an EXCEL function.
 */

public class StartsWithFunction extends BaseFunction
{
	/**
		 * Creates a new instance of StartsWithFunction
		 */
	public StartsWithFunction()
	{
		super(1);
		name = "StartsWith";
		syntax = "StartsWith(within_text,initial_text)";
		description = "Returns whether one text string starts with another text string.";
		paramCount = 2;
		paramNames = new String[] {"Within_text", "Initial_text"};
		paramDescriptions = new String[] {"is the full text that is checked.", "is the text you verify is at the start."};
		paramTypes = new String[] {"text", "text"};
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
		// Both arguments are required.
		if (tokens.size() < 2)
			throw new EquationException("Missing parameter for contains()", 1);

		// The full text is evaluated first. If it is missing, the second argument is never
		// evaluated.
		Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
		if (objectStringArray == null || objectStringArray[0] == null)
			return new Object[]{"#N/A"};

		// Any value is compared as its toString form, so a Long 2024 tests as "2024".
		String targetString = objectStringArray[0].toString();

		// The second argument is the prefix to look for.
		Object[] objectStartIndexArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
		if (objectStartIndexArray == null || objectStartIndexArray[0] == null)
			return new Object[]{"#N/A"};

		String secondaryString = objectStartIndexArray[0].toString();

		// The test is case-sensitive, so "Invoice" starts with "Inv" but not with "inv". An empty
		// prefix always gives TRUE.
		return new Object[]{targetString.startsWith(secondaryString) ? Boolean.TRUE : Boolean.FALSE};
	}
}
