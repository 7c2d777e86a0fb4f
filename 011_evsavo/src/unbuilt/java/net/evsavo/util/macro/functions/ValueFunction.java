/*
 * VALUE(text) turns the first value of its argument into a number. A value that is already a
 * Number is returned unchanged; any other value is parsed from its toString form with
 * NumberParser. A missing argument throws, a null value gives #N/A, and any exception from the
 * parser gives #VALUE!.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberParser;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Converts a text string to a number.
 */

public class ValueFunction extends BaseFunction {
	public ValueFunction() {
		super(1);
		name = "VALUE";
		syntax = "VALUE(text)";
		description = "Converts a text string to a number.";

		paramCount = 1;
		paramNames = new String[] {"Text"};
		paramDescriptions = new String[] {"is the text you want to convert to a number."};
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
			throw new EquationException("Missing parameter for VALUE()", 1);
		}
		Object[] objectStringArray = getToken2(0).evaluate(topNode, nodeStack, locale, properties);
		if (objectStringArray == null || objectStringArray[0] == null)
			return new Object[] { "#N/A" };

		if (objectStringArray[0] instanceof Number)
			return new Object[] {objectStringArray[0]};

		String targetStr = objectStringArray[0].toString();
		if (targetStr == null)
			return new Object[] {"#VALUE!"};

		// Catching Exception makes any parse failure, such as the text "abc", end as #VALUE!
		// rather than propagating.
		try {
			Number num = NumberParser.parse(targetStr);
			return new Object[] {num};
		} catch (Exception e) {
			return new Object[] {"#VALUE!"};
		}
	}

}
