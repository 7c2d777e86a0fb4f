package net.evsavo.util.macro.function;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.JavaTimeConverter;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * DATEDIF function. Calculates the number of days, months, or years between two dates.
 *
 */
public class DateDifFunction extends BaseFunction {

    /**
     * Constructor.
     */
    public DateDifFunction() {
        super(1);

        name = "DATEDIF";
        syntax = "DATEDIF(start_date,end_date,unit)";
        description = "Calculates the number of days, months, or years between two dates.";
        paramNames = new String[] { "StartDate", "EndDate", "Units"};
        paramDescriptions = new String[]
                { "A date that represents the first, or starting, date of the period.",
                        "A date that represents the last, or ending, date of the period.",
                        "D, M, MD, Y, YD, or YM" };

        paramTypes = new String[] { "date","date","text" };
        paramCount = paramNames.length;
        category ="Date & Time";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Evaluates a token
     *
     * @param topNode   The node being evaluated.
     * @param nodeStack The stack of enclosing nodes.
     * @param locale       The locale of the user.
     * @return The result of the equation, zero or more cell values.
     * @see Token#evaluateNonEmpty
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {

        if (children.size() != 3)
            throw new EquationException("Invalid number of parameters for DATEDIF() (need 3;" +
                    " found " + children.size() + ")", 1);

        try {
            // A missing first date makes "#N/A" the whole result instead of an error.
            Object data = getDateParam(topNode, nodeStack, locale, 0);
            if (!(data instanceof Date))
                return new Object[] { data };
            // Both dates are converted to LocalDate in the JVM default zone, so the time of day is
            // dropped before any counting.
            LocalDate start = JavaTimeConverter.toLocalDate((Date) data, ZoneId.systemDefault());

            data = getDateParam(topNode, nodeStack, locale, 1);
            if (!(data instanceof Date))
                return new Object[] {data};
            LocalDate end = JavaTimeConverter.toLocalDate((Date) data, ZoneId.systemDefault());

            final Object[] arrUnits = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
            // A missing or non-string unit gives "#N/A".
            if (arrUnits == null || arrUnits[0] == null || arrUnits.length < 1 || !(arrUnits[0] instanceof String)) {
                return new Object[] {("#N/A")};
            }

            String units = (String) arrUnits[0];
            boolean negateResult = false;

            // For YD, YM and MD the end date is moved into the start year, or the year after when
            // it would otherwise fall before the start, so the whole years between the two dates
            // are ignored.
            if ("YD".equals(units) || "YM".equals(units) || "MD".equals(units)) {
                // YM starts out negated when the end year is before the start year. The swap below
                // can flip the sign back.
                if ("YM".equals(units) && start.getYear() > end.getYear())
                    negateResult = true;
                // A February 29 end date becomes February 28 when that year is not a leap year.
                LocalDate moved = end.withYear(start.getYear());
                if (!end.isBefore(start) && moved.isBefore(start))
                    moved = end.withYear(start.getYear() + 1);
                end = moved;
            }

            // The dates are ordered so that every ChronoUnit count is non-negative. negateResult
            // records whether the sign must be restored afterwards.
            if (start.compareTo(end) > 0) {
                final LocalDate tmp = end;
                end = start;
                start = tmp;
                negateResult = !negateResult;
            }

            int result;
            if ("D".equals(units)) {
                // Day and month counts are narrowed to int.
                result = (int) ChronoUnit.DAYS.between(start, end);
            } else if ("M".equals(units)) {
                result = (int) ChronoUnit.MONTHS.between(start, end);
            } else if ("MD".equals(units)) {
                // Months and days are compared within one year: 1999, or the leap year 2000 when
                // either date is February 29.
                final int year = (start.getMonthValue() == 2 && start.getDayOfMonth() == 29)
                        || (end.getMonthValue() == 2 && end.getDayOfMonth() == 29) ? 2000 : 1999;
                final LocalDate d1 = start.withYear(year);
                final LocalDate d2 = end.withYear(year);
                // If the month is the same, the result is the day difference. If the day of month
                // is the same, it is whole months. Otherwise it is the difference in days of
                // month, borrowing the length of the month before the end month when negative.
                if (d1.getMonth() == d2.getMonth())
                    result = (int) ChronoUnit.DAYS.between(d1, d2);
                else if (d1.getDayOfMonth() == d2.getDayOfMonth())
                    result = (int) ChronoUnit.MONTHS.between(d1, d2);
                else
                {
                    result = d2.getDayOfMonth() - d1.getDayOfMonth();
                    if (result < 0)
                        result += d2.minusMonths(1).lengthOfMonth();
                }
            } else if ("Y".equals(units)) {
                result = (int) ChronoUnit.YEARS.between(start, end);
            } else if ("YD".equals(units)) {
                result = (int) ChronoUnit.DAYS.between(start, end);
            } else if ("YM".equals(units)) {
                result = (int) ChronoUnit.MONTHS.between(start, end);
            } else {
                // Units are matched case-sensitively, so "d" ends up here with code 2.
                throw new EquationException("DATEDIF units parameter unrecognized: "+units, 2);
            }

            if (negateResult)
                result = -result;

            return new Object[] { result };
        } catch (ParseException ex) {
            throw new EquationException("Problem evaluating DATEDIF function for expression: "+children, ex, 0);
        }
    }

    private Object getDateParam(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, int index)
            throws EquationException, ParseException {
        Object[] param = getChild(index).evaluateNonEmpty(topNode, nodeStack, locale);
        // A null result or a null first value is returned as "#N/A" instead of a date.
        if (param == null || param[0] == null || param.length < 1) {
            return "#N/A";
        }
        if (param[0] instanceof String) {
            // The text must start with a yyyy-MM-dd date. SimpleDateFormat is lenient by default
            // and ignores trailing text. Unparseable text throws ParseException, which the caller
            // wraps with code 0.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            param[0] = sdf.parse(((String) param[0]));
        }
        if (!((param[0] instanceof Date) || param[0] instanceof DateTimeValue)) {
            throw new EquationException("Error getting date from: " + param[0].toString(), 2);
        } else {
            // A DateTimeValue is converted through its instant, so callers only ever see a Date.
            if (param[0] instanceof DateTimeValue)
                param[0] = Date.from(((DateTimeValue) param[0]).toInstant());
            return param[0];
        }
    }

}
