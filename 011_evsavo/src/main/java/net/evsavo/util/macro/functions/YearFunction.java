/*
 * Returns the calendar year of a single date argument as an integer, failing with an
 * EquationException on bad input instead of returning an error value.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A Year function instance for the classes of expressions that have functions.
 */
public class YearFunction extends BaseFunction {
	public YearFunction() {
		super(1);
		name = "YEAR";
		syntax = "YEAR(date)";
		description = "Returns the year of the given year, month, and day.";

		paramCount = 1;
        paramNames = new String[]{ "date"};
        paramDescriptions = new String[]{"is the date to extract the year from."};
        paramTypes = new String[]{"number"};
		category = "Date & Time";
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// Exactly one argument is accepted; any other count raises code 1.
		if (tokens.size() != 1)
			throw new EquationException("Invalid number of parameters for Year() (need 1; found " + tokens.size() + ")", 1);

		Object[] objArray;
		objArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
		// An empty result raises code 4. A value that is not a DateTimeValue, null included,
		// raises code 1 with its class name and is not coerced.
		if (objArray.length == 0)
			throw new EquationException("Passed in value was no data", 4);
		if (!(objArray[0] instanceof DateTimeValue))
			throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);
		DateTimeValue dateTime = (DateTimeValue)objArray[0];

		// The year is read from the local date-time, so no time-zone conversion applies, and the
		// int is boxed as an Integer.
		return new Object[] {dateTime.toLocalDateTime().getYear() };
	}

}
