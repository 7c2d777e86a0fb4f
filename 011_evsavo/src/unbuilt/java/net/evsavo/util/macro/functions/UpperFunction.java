/*
 * UPPER(text) upper-cases only the first value of its argument, after turning it into text. A
 * missing argument raises an EquationException, while a null value gives an empty string rather
 * than an error.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Converts a text string to uppercase.
 */

public class UpperFunction extends BaseFunction {
	public UpperFunction() {
		super(1);
		name = "UPPER";
		syntax = "UPPER(text)";
		description = "Converts a text string to all uppercase letters.";

		paramCount = 1;
		paramNames = new String[] {"Text"};
		paramDescriptions = new String[] {"is the text you want to convert to uppercase."};
		paramTypes = new String[] {"text"};

		category = "Text";
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (tokens.size() == 0) {
			throw new EquationException("Missing parameter for UPPER()", 1);
		}
		Object[] objectStringArray = getToken2(0).evaluate(topNode, nodeStack, locale, properties);
		if (objectStringArray == null || objectStringArray[0] == null)
			return new Object[] { "" };
		String targetStr = objectStringArray[0].toString();
		// toUpperCase() with no argument follows the JVM default locale, not the locale passed to
		// computeValues. A number comes out in its toString form, so 12 stays "12".
		return new Object[] { targetStr == null ? "" : targetStr.toUpperCase() };
	}

}
