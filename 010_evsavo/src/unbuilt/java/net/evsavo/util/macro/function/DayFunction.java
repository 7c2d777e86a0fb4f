package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * Day() Gives the day of month in a data value.
 * EXAMPLE:  DAY(DATE(2018,8,25))  would show the value of 25 since that is the day for August 25, 2018.
 */
public class DayFunction extends MacroFunction {

	public DayFunction() {
		super(1);
		name = "DAY";
		syntax = "DAY(date)";
		description = "Returns the day of the given year, month, and day.";
		argCount = 1;
		argNames = new String[]{"date"};
		argDescriptions = new String[]{"is the date to extract the day of the month from."};
		argTypes = new String[]{"number"};
		category = "Date & Time";
	}

	@Override
	public boolean isScalar() {
		return false;
	}

	/**
	 * Get the day portion of a date
	 *
	 * @param topNode   the top node to query the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to query with
	 * @param properties the ReportProperties to use
	 * @return the day of the month.
	 * @throws net.evsavo.env.EquationException if the parameter count is wrong or the parameter is not a date
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// Exactly one operand is needed, otherwise this throws.
		if (this.operands.size() != 1)
			throw new EquationException("Invalid number of parameters for Day() (need 1; found " + this.operands.size() + ")", 1);

		DateTimeValue dateTime;
		Object objArray = this.operand(0).evaluate(topNode, nodeStack, locale, properties);
		// Only a DateTimeValue is accepted; a serial number or text throws instead of returning an
		// error value.
		if (objArray instanceof DateTimeValue)
			dateTime = (DateTimeValue) objArray;
		else
			throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);

		// For example, DAY(DATE(2018,8,25)) gives 25.
		return dateTime.toOffsetDateTime2().getDayOfMonth();
	}

}
