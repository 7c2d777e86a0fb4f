/*
 * Builds a single date-time value for the DATETIME macro function from six numeric arguments. The
 * constructor fills the metadata fields inherited from BaseFunction. evaluate reads each child
 * token in order, wraps its values in a CellValue, and stops at the first argument that has no
 * number, returning that argument's error instead. When all six are numbers, they are combined
 * into a ZonedDateTime at UTC and returned as one DateTimeValue.
 */
package net.evsavo.util.macro.function;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.JavaTimeConverter;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.cell.CellValue;

/**
 * DateTime function. Generates a proper DateTimeValue.
 *
 */
public class DateTimeFunction extends BaseFunction {

    /**
     * Constructor.
     */
    public DateTimeFunction() {
        super(1);

        name = "DATETIME";
        syntax = "DATETIME(year,month,day,hour,minute,second)";
        description = "Returns the requested date and time.";
        paramCount = 3;
        paramNames = new String[]   { "Year", "Month", "Day, Hour, Minute, Second"};
        paramDescriptions =  new String[]   { "is the number for the year.", "is the number for the month.", "is the number for the day.", "is the number for the hour (0..23).", "is the number for the minute.", "is the number for the second."};
        paramTypes =  new String[]   { "number", "number", "number", "number", "number", "number" };
        category ="Date & Time";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Evaluates this token and generates a proper DateTimeValue.
     *
     * @param topNode   The node being evaluated.
     * @param nodeStack The stack of enclosing nodes.
     * @return The result of the equation, zero or more cell values.
     * @see Token#evaluateNonEmpty
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Exactly six children are required; any other count raises an EquationException with code
        // 1 before any argument is evaluated.
        if (children.size() != 6)
            throw new EquationException("Invalid number of parameters for Date() (need 6; found " + children.size() + ")", 1);

        // parameter 1 = year
        final Object[] objectYearArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        final CellValue yearParam = CellValue.of(objectYearArray);
        // A non-numeric year ends evaluation here, so the later arguments are never evaluated;
        // each of the five checks below follows the same early-return pattern.
        if (yearParam.getNumber() == null) {
            return yearParam.getError();
        }

        final Number year = yearParam.getNumber();

        // parameter 2 = month
        final Object[] objectMonthArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        final CellValue monthParam = CellValue.of(objectMonthArray);
        if (monthParam.getNumber() == null) {
            return monthParam.getError();
        }

        final Number month = monthParam.getNumber();

        // parameter 3 = day
        final Object[] objectDayArray = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
        final CellValue dayParam = CellValue.of(objectDayArray);
        if (dayParam.getNumber() == null) {
            return dayParam.getError();
        }

        final Number day = dayParam.getNumber();


        // parameter 4 = hour(0..23)
        final Object[] objectHourArray = getChild(3).evaluateNonEmpty(topNode, nodeStack, locale);
        final CellValue hourParam = CellValue.of(objectHourArray);
        if (hourParam.getNumber() == null) {
            return hourParam.getError();
        }

        final Number hour = hourParam.getNumber();


        // parameter 5 = minutes
        final Object[] objectMinuteArray = getChild(4).evaluateNonEmpty(topNode, nodeStack, locale);
        final CellValue minuteParam = CellValue.of(objectMinuteArray);
        if (minuteParam.getNumber() == null) {
            return minuteParam.getError();
        }

        final Number minute = minuteParam.getNumber();

        // parameter 6 = seconds
        final Object[] objectSecondArray = getChild(5).evaluateNonEmpty(topNode, nodeStack, locale);
        final CellValue secondParam = CellValue.of(objectSecondArray);
        if (secondParam.getNumber() == null) {
            return secondParam.getError();
        }

        final Number second = secondParam.getNumber();

        // Each Number is narrowed with intValue, which drops any fraction, so a day of 15.7
        // becomes 15. The zone is fixed to UTC rather than the system default, so the same six
        // arguments always give the same instant whatever the machine's zone.
        final ZonedDateTime zdt = JavaTimeConverter.zonedDateTimeOf(year.intValue(), month.intValue(), day.intValue(), hour.intValue(),
                minute.intValue(), second.intValue(), ZoneOffset.UTC);

        final DateTimeValue dtv = new DateTimeValue(zdt);

        // The result is a one-element array holding the DateTimeValue, in the zero-or-more cell
        // values form that evaluate returns.
        return new Object[] { dtv };
    }

}
