package net.evsavo.util.macro.functions;

import java.util.Calendar;
import java.util.Locale;

import net.evsavo.env.EquationException;

/**
 * Date(YYYY,MM,DD) function.
 */
public class DateFunction extends MacroFunction {

    /**
     * Create a Date function.
     */
    public DateFunction() {
        super(1);
        name = "DATE";
        syntax = "DATE(year,month,day)";
        description = "Returns the date of the given year, month, and day.";
        paramCount2 = 3;
        paramNames = new String[]{"Year", "Month", "Day"};
        paramDescriptions = new String[]{"is the number for the year.", "is the number for the month.", "is the number for the day."};
        paramTypes = new String[]{"number", "number", "number"};
        category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Compute and return the value of this function. 
     *
     * @param dataNode the data node we are referencing.
     * @param locale   Locale to be used for formatting.
     * @return the Date for the given year, month and day.
     * @throws net.evsavo.env.EquationException
     *          if an error evaluating the parameters passed to the function.
     */
    @Override
    Object[] compute(net.evsavo.datasource.DataSourceNode dataNode, net.evsavo.datasource.DataSourceNode[] globals, Locale locale)
            throws EquationException {
        // Exactly three arguments are required.
        if (arguments.size() != 3)
            throw new EquationException("Invalid number of parameters for Date() (need 3; found " + arguments.size() + ")", 1);

        Object[] oa = getArgument(0).evaluate(dataNode, globals, locale);
        // Parts are checked in order, and the first missing or non-numeric one gives "#N/A"
        // instead of an error.
        if ((oa == null) || (oa[0] == null) || (oa[0] instanceof Number == false))
            return new Object[]{"#N/A"};
        Number year = (Number) oa[0];

        oa = getArgument(1).evaluate(dataNode, globals, locale);
        if ((oa == null) || (oa[0] == null) || (oa[0] instanceof Number == false))
            return new Object[]{"#N/A"};
        Number month = (Number) oa[0];

        oa = getArgument(2).evaluate(dataNode, globals, locale);
        if ((oa == null) || (oa[0] == null) || (oa[0] instanceof Number == false))
            return new Object[]{"#N/A"};
        Number day = (Number) oa[0];

        // Uses the default time zone and locale; the locale parameter is not applied.
        Calendar cal = Calendar.getInstance();
        // The formula month is 1-based and Calendar's is 0-based, so month 1 becomes
        // Calendar.JANUARY (0). Fractions are truncated by intValue(). A lenient Calendar rolls
        // values over: month 13 becomes January of the next year, and day 0 becomes the previous
        // month's last day.
        cal.set(year.intValue(), month.intValue() - 1, day.intValue(), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new Object[]{cal.getTime()};
    }
}
