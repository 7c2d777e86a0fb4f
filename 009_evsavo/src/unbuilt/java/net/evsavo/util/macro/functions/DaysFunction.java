/*
 * Implements DAYS and the date-serial arithmetic that DATEVALUE also uses. compute evaluates six
 * numeric arguments as two year, month, day triples and yields "#N/A" for a non-Number argument. A
 * year below 1900, or a non-positive month or day, in either date yields "#NUM!". Otherwise it
 * returns daysBetween. serialNumber counts 1 January 1900 as serial 1 and keeps serial 60 for 29
 * February 1900, so every date from 1 March 1900 on is one higher than a plain day count.
 */
package net.evsavo.util.macro.functions;

import java.util.Calendar;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class DaysFunction extends MacroFunction {

    public DaysFunction() {
        super(1);
        name = "DAYS";
        syntax = "DAYS(year1,month1,day1,year2,month2,day2)";
        description = "Returns the number day of days between the two given dates";
        paramCount2 = 6;

        paramNames = new String[]{
                "Year1",
                "Month1",
                "Day1",
                "Year2",
                "Month2",
                "Day2",
        };

        paramDescriptions = new String[]{
                "is the number for the first date year.",
                "is the number for the first date month.",
                "is the number for the first date day.",
                "is the number for the second date year.",
                "is the number for the second date month.",
                "is the number for the second date day.",
        };

        paramTypes = new String[]{
                "number",
                "number",
                "number",
                "number",
                "number",
                "number"
        };

        category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] variables, Locale locale) throws EquationException {
        // Exactly six arguments are required; any other count throws.
        if (arguments.size() != 6)
            throw new EquationException("Invalid number of parameters for Date() (need 6; found " + arguments.size() + ")",
                    1);

        Object[] yearArray = getArgument(0).evaluate(node, variables, locale);
        if (yearArray == null || yearArray[0] == null || (!(yearArray[0] instanceof Number))) return new Object[]{"#N/A"};
        Number year = (Number) yearArray[0];

        Object[] monthArray = getArgument(1).evaluate(node, variables, locale);
        if (monthArray == null || monthArray[0] == null || (!(monthArray[0] instanceof Number))) return new Object[]{"#N/A"};
        Number month = (Number) monthArray[0];

        Object[] dayArray = getArgument(2).evaluate(node, variables, locale);
        if (dayArray == null || dayArray[0] == null || (!(dayArray[0] instanceof Number))) return new Object[]{"#N/A"};
        Number day = (Number) dayArray[0];

        Object[] yearArray_2 = getArgument(3).evaluate(node, variables, locale);
        if (yearArray_2 == null || yearArray_2[0] == null || (!(yearArray_2[0] instanceof Number))) return new Object[]{"#N/A"};
        Number year_2 = (Number) yearArray_2[0];

        Object[] monthArray_2 = getArgument(4).evaluate(node, variables, locale);
        if (monthArray_2 == null || monthArray_2[0] == null || (!(monthArray_2[0] instanceof Number))) return new Object[]{"#N/A"};
        Number month_2 = (Number) monthArray_2[0];

        Object[] dayArray_2 = getArgument(5).evaluate(node, variables, locale);
        if (dayArray_2 == null || dayArray_2[0] == null || (!(dayArray_2[0] instanceof Number))) return new Object[]{"#N/A"};
        Number day_2 = (Number) dayArray_2[0];

        if (year.longValue() < 1900 || month.longValue() <= 0 || day.longValue() <= 0
                || year_2.longValue() < 1900 || month_2.longValue() <= 0 || day_2.longValue() <= 0)
            return new Object[]{"#NUM!"};

        return new Object[]{(Object) daysBetween(year, month, day, year_2, month_2, day_2)};
    }

    /**
     * Subtracts the first serial from the second, so the result is negative when the first date is
     * later. For example, 28 Feb 1900 (59) to 1 Mar 1900 (61) gives 2.
     */
    public static long daysBetween(Number year1, Number month1, Number day1, Number year2, Number month2, Number day2) {
        long millis1 = serialNumber(year1, month1, day1);
        long millis2 = serialNumber(year2, month2, day2);

        long diff = millis2 - millis1;

        return diff;
    }

    // Returns the serial number of the given date in the 1900 date system
    public static long serialNumber(Number year, Number month, Number day) {

        // 29 February 1900 does not exist in the Gregorian calendar, so its serial is returned
        // directly instead of going through Calendar.
        if (year.intValue() == 1900 && month.intValue() == 2 && day.intValue() == 29) {

            return 60;
        } else {
            Calendar c = Calendar.getInstance();
            // Calendar months are zero-based, hence month minus one. A Calendar from getInstance
            // is lenient by default, so out-of-range parts roll over: month 13 of 2000 becomes
            // January 2001, and the year read back below reflects that.
            c.set(year.intValue(), month.intValue() - 1, day.intValue(), 0, 0, 0);

            Calendar base = Calendar.getInstance();
            base.set(1900, 0, 1);
            int days = 0;

            // Adds the length of every full year from 1900 up to the target year, 365 or 366 as
            // getActualMaximum reports; base stays on 1 January, so only its year changes.
            for (int y = 1900; y < c.get(Calendar.YEAR); y++) {
                base.set(Calendar.YEAR, y);
                days += (base.getActualMaximum(Calendar.DAY_OF_YEAR));
            }

            // For 1 March 1900 the day of year is 60, which the shift below turns into 61. For 1
            // January 1901 the total is 365 + 1 = 366, which becomes 367.
            days += c.get(Calendar.DAY_OF_YEAR);
            // serial 60 is reserved for 29 Feb 1900
            if (days >= 60) days++;
            return days;
        }
    }


}
