/*
 * HOUR evaluates its one parameter and returns the hour of day, 0 to 23, from
 * LocalDateTime.getHour on the DateTimeValue. Wrong arity, an empty result or a non-date value
 * throws an EquationException instead of returning an error string.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/** HOUR function returns the hour of the given time */
public class Hour extends BaseFunction {
	public Hour() {
		super(1);
		name = "HOUR";
		syntax = "HOUR(date)";
		description = "Returns the hour of the given time (hour, minute, and second).";
		paramCount = 3;
		paramNames = new String[]{"date"};
		paramDescriptions = new String[]{"is the date to extract the hour from."};
		paramTypes = new String[]{"number"};
		category = "Date & Time";
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// Arity is checked against tokens.size() directly, not against paramCount.
		if (tokens.size() != 1)
			throw new EquationException("Invalid number of parameters for Hour() (need 1; found " + tokens.size() + ")", 1);

		Object[] objArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
		if (objArray.length == 0)
			throw new EquationException("Passed in value was no data", 4);

		// No coercion is applied here, so text that looks like a date is rejected; the message
		// names the actual class, or "null".
		if (!(objArray[0] instanceof DateTimeValue))
			throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);

		DateTimeValue dateTime = (DateTimeValue) objArray[0];
		// For example, a value at 14:30:05 gives 14.
		return new Object[]{dateTime.toLocalDateTime().getHour()};
	}

}
