package net.evsavo.util.macro.function;

import java.time.DateTimeException;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * DATEVALUE(year,month,day)
 * Returns the Serial number of the given date defined by the given year, month and day
 * for the 1900 date system.
 */
public class DateValueFunction extends MacroFunction {

	public DateValueFunction() {
		super(1);
		name = "DATEVALUE";
		syntax = "DATEVALUE(year,month,day)";
		description = "Returns the Serial number of the given date defined by the given year, month and day, using the 1900 date system.";
		argCount = 3;
		argNames = new String[]{"Year", "Month", "Day"};
		argDescriptions = new String[]{"is the number for the year.", "is the number for the month.", "is the number for the day."};
		argTypes = new String[]{"number", "number", "number"};
		category = "Date & Time";
	}

	@Override
	public boolean isScalar() {
		return false;
	}

	/**
	 * Evaluate the date using the function.
	 *
	 * @param topNode   the top node to evaluate the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to evaluate with
	 * @param properties the ReportProperties to use
	 * @return the serial number of the date, or an error value.
	 * @throws net.evsavo.env.EquationException if the number of parameters is wrong
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (this.operands.size() != 3)
			throw new EquationException("Invalid number of parameters for DateValue() (need 3; found " + this.operands.size() + ")", 1);

		// Only a plain Number is accepted; an array or any other type gives a one-element array
		// holding "#N/A".
		Object objectYearArray = operand(0).evaluate(topNode, nodeStack, locale, properties);
		// ensure cell is actually a single number, not an array of numbers.
		if (!(objectYearArray instanceof Number))
			return new Object[] {"#N/A"};
		Number year = (Number) objectYearArray;

		Object objectMonthArray = operand(1).evaluate(topNode, nodeStack, locale, properties);
		// ensure cell is actually a single number, not an array of numbers.
		if (!(objectMonthArray instanceof Number))
			return new Object[] {"#N/A"};
		Number month = (Number) objectMonthArray;

		Object objectDayArray = operand(2).evaluate(topNode, nodeStack, locale, properties);
		// ensure cell is actually a single number, not an array of numbers.
		if (!(objectDayArray instanceof Number))
			return new Object[] {"#N/A"};
		Number day = (Number) objectDayArray;

		// longValue truncates, so a month of 0.5 counts as 0 and gives "#NUM!". Only the lower
		// bounds are checked here; a month over 12 or a day past the month's end gives "#NUM!"
		// from the DateTimeException below.
		if (year.longValue() < 1900 || month.longValue() <= 0 || day.longValue() <= 0)
			return "#NUM!";

		// For example, 1900,3,1 gives serial 61.
		long serialdate;
		try {
			serialdate = DaysFunction.toSerial(year, month, day);
		} catch (DateTimeException e) {
			return "#NUM!";
		}
		return serialdate;
	}
}
