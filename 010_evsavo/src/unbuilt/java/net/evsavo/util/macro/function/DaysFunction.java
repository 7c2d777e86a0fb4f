package net.evsavo.util.macro.function;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * DAYS() Gives the number of days between two dates.
 */
public class DaysFunction extends MacroFunction {

	public DaysFunction() {
		super(1);
		name = "DAYS";
		syntax = "DAYS(date1, date2)";
		description = "Returns the number day of days between the two given dates";
		argCount = 2;
		argNames = new String[]{"Date1", "Date2"};
		argDescriptions = new String[]{"is the first date .", "is the second date."};
		argTypes = new String[]{"date", "date"};
		category = "Date & Time";
	}

	@Override
	public boolean isScalar() {
		return false;
	}

	/**
	 * Gets the number of days difference between two dates.
	 *
	 * @param topNode   the top node to evaluate the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to evaluate with
	 * @param properties the ReportProperties to use
	 * @return The number of days different between two dates.
	 * @throws net.evsavo.env.EquationException if the parameter count is wrong or a parameter is not a date
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// Exactly two operands are needed, otherwise this throws.
		if (this.operands.size() != 2)
			throw new EquationException("Invalid number of parameters for Date() (need 2; found " + this.operands.size() + ")", 1);

		DateTimeValue dateTime1;
		Object objArray = this.operand(0).evaluate(topNode, nodeStack, locale, properties);
		if (objArray instanceof DateTimeValue)
			dateTime1 = (DateTimeValue) objArray;
		else
			throw new EquationException("The passed in first parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);

		DateTimeValue dateTime2;
		objArray = this.operand(1).evaluate(topNode, nodeStack, locale, properties);
		if (objArray instanceof DateTimeValue)
			dateTime2 = (DateTimeValue) objArray;
		else
			throw new EquationException("The passed in second parameter needs to be a Date. Passed in value is a " + (objArray == null ? "null" : objArray.getClass().getName()), 1);

		// The result is the second date minus the first, counted in whole UTC days. Jan 1 to Jan 3
		// gives 2, and the reverse gives -2. A gap of 23 hours gives 0.
		return ChronoUnit.DAYS.between(dateTime1.toInstant2().atZone(ZoneId.of("UTC")), dateTime2.toInstant2().atZone(ZoneId.of("UTC")));

	}

	/**
	 * Function to convert a date to a serial number
	 */
	static public long toSerial(Number year1, Number month1, Number day1) {
		// LocalDate cannot build February 29, 1900, so that date is given serial 60 before
		// LocalDate.of is called.
		if (year1.intValue() == 1900 && month1.intValue() == 2 && day1.intValue() == 29)
			return 60;

		// For example, Jan 1, 1900 is 0 days after the base plus 1, giving 1. Feb 28 gives 59. Mar
		// 1 gives 60, which becomes 61.
		LocalDate dateBefore = LocalDate.of(1900, 1, 1);
		LocalDate now = LocalDate.of(year1.intValue(), month1.intValue(), day1.intValue());

		// serial 1 is January 1, 1900
		long days = ChronoUnit.DAYS.between(dateBefore, now) + 1;

		// the 1900 date system counts February 29, 1900 as a day
		if (days >= 60)
			days++;
		return days;
	}

}
