package net.evsavo.util.macro.function;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.param.NumberParam;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * Date() Defines the date using the given year, month, and day.
 */
public class DateFunction extends MacroFunction {

	/**
	 * argCount and the three arg arrays must agree with the three operands that compute requires.
	 */
	public DateFunction() {
		super(1);
		name = "DATE";
		syntax = "DATE(year,month,day)";
		description = "Returns the date of the given year, month, and day.";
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
	 * @return the date, or an error value if a parameter is not a single number.
	 * @throws net.evsavo.env.EquationException if the number of parameters is wrong
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// Exactly three operands are needed; any other count throws instead of returning an error
		// value.
		if (this.operands.size() != 3)
			throw new EquationException("Invalid number of parameters for Date() (need 3; found " + this.operands.size() + ")", 1);

		Number year;
		Object objectYearArray = this.operand(0).evaluate(topNode, nodeStack, locale, properties);
		// ensure cell is actually a single number, not an array of numbers.
		NumberParam yearParam = NumberParam.from(objectYearArray);
		// A null number means the value was not a single number; its error value becomes the
		// result instead of being thrown.
		if (yearParam.getNumber() != null)
			year = yearParam.getNumber();
		else
			return yearParam.getError();

		Number month;
		Object objectMonthArray = this.operand(1).evaluate(topNode, nodeStack, locale, properties);
		// ensure cell is actually a single number, not an array of numbers.
		NumberParam monthParam = NumberParam.from(objectMonthArray);
		if (monthParam.getNumber() != null)
			month = monthParam.getNumber();
		else
			return monthParam.getError();


		Number day;
		Object objectDayArray = this.operand(2).evaluate(topNode, nodeStack, locale, properties);
		// ensure cell is actually a single number, not an array of numbers.
		NumberParam dayParam = NumberParam.from(objectDayArray);
		if (dayParam.getNumber() != null)
			day = dayParam.getNumber();
		else
			return dayParam.getError();



		// intValue drops fractions, so DATE(2018.9,8.2,25.7) gives 2018-08-25. Values out of
		// range, such as month 13, make OffsetDateTime.of throw DateTimeException rather than roll
		// over. The time is midnight UTC.
		OffsetDateTime odt = OffsetDateTime.of(year.intValue(), month.intValue(), day.intValue(), 0, 0, 0, 0, ZoneOffset.UTC);
		return new DateTimeValue(odt);
	}
}
