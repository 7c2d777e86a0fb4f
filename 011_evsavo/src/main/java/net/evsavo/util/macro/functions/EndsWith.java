/*
 * Formula function that evaluates its two parameter tokens, takes the first element of each result
 * as text through toString, and reports whether the first text ends with the second. If either
 * token gives null or a null first element, it returns "#N/A" instead of a Boolean.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * EndsWith returns whether one text string ends with another text string.
 * EndsWith is case-sensitive.
 */
public class EndsWith extends BaseFunction {

	/**
	 * Fills the descriptive metadata read by the getters in BaseFunction; paramCount of 2 matches
	 * the two entries in each parameter array.
	 */
	public EndsWith() {
		super(1);
		name = "EndsWith";
		syntax = "EndsWith(within_text,final_text)";
		description = "Returns whether one text string ends with another text string.";
		paramCount = 2;
		paramNames = new String[]{"Within_text", "Final_text"};
		paramDescriptions = new String[]{"is the full text that is checked.", "is the text you verify is at the end."};
		paramTypes = new String[]{"text", "text"};
		category = "Text";
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// Only an empty token list is rejected here; the second token is read by index further
		// down.
		if (tokens.size() == 0)
			throw new EquationException("Missing parameter for contains()", 1);

		Object[] objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
		if (objectStringArray == null || objectStringArray[0] == null)
			return new Object[]{"#N/A"};
		String targetString = objectStringArray[0].toString();

		Object[] objectStartIndexArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
		if (objectStartIndexArray == null || objectStartIndexArray[0] == null)
			return new Object[]{"#N/A"};

		String secondaryString = objectStartIndexArray[0].toString();

		// Uses String.endsWith, so an empty final text gives TRUE; e.g. "report.xml" with ".xml"
		// gives TRUE, while "Report" with "report" gives FALSE.
		return new Object[]{targetString.endsWith(secondaryString) ? Boolean.TRUE : Boolean.FALSE};
	}
}
