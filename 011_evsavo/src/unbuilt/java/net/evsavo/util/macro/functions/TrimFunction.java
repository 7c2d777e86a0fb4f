/*
 * TRIM(text) evaluates its one argument and rewrites every value it produces in place. Null
 * becomes "#N/A", and a Date or NetDate is formatted with yyyy-MM-dd'T'HH:mm:ss. Every value is
 * then turned into text with leading and trailing whitespace removed by String.trim.
 */
package net.evsavo.util.macro.functions;

import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EnvSupport;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.NetDate;
import net.evsavo.xmlreport.ReportProperties;

public class TrimFunction extends BaseFunction {
	public TrimFunction() {
		super(1);
		name = "TRIM";
		syntax = "TRIM(text)";
		description = "Returns the text with the whitespace removed from the beginning and the end.";

		paramCount = 1;
		paramNames = new String[] {"Text"};
		paramDescriptions = new String[] {"is the text string from which you want to remove starting and ending whitespace."};
		paramTypes = new String[] {"text"};

		category = "Text";
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (tokens.size() == 0)
			throw new EquationException("Missing parameter for TRIM()", 1);
		Object[] objectStringArray = getToken2(0).evaluate(topNode, nodeStack, locale, properties);
		// A null array gives a single #N/A. A null element instead becomes the text #N/A below and
		// keeps its place in the array.
		if (objectStringArray == null)
			return new Object[] { "#N/A" };
		for (int i = 0; i < objectStringArray.length; i++) {
			if (objectStringArray[i] == null)
				objectStringArray[i] = "#N/A";
			if (objectStringArray[i] instanceof Date) {
				// Runs before a Date is wrapped into a NetDate, which the next step then formats.
				EnvSupport.ensureInitialized();
				objectStringArray[i] = new NetDate((Date) objectStringArray[i]);
			}
			if (objectStringArray[i] instanceof NetDate)
				objectStringArray[i] = ((NetDate) objectStringArray[i]).format("yyyy-MM-dd'T'HH:mm:ss");
			objectStringArray[i] = objectStringArray[i].toString().trim();
		}

		return objectStringArray;
	}

}
