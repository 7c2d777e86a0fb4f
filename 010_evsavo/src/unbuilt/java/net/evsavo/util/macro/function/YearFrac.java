/*
 * Returns the number of whole days between two dates divided by a year length chosen from an
 * optional third basis argument. calculate requires two or three parameters and checks that the
 * first two are DateTimeValue instances. It counts the days between them in UTC, maps the basis to
 * 360, 365 or 366, and divides with NumberUtils.divide.
 */
package net.evsavo.util.macro.function;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * YEARFRAC macro function.
 */
public class YearFrac extends MacroFunction {

    public YearFrac() {
        super(1);
        name = "YEARFRAC";
        syntax = "YEARFRAC(date1, date2)";
        description = "Returns the fraction of the year represented by the number of whole days between two dates.";
        paramCount = 6;
        paramNames = new String[]{"Date1", "Date2",};
        paramDescriptions = new String[]{"is the first date .", "is the second date.",};
        paramTypes = new String[]{"date", "date",};
        category = "Date & Time";
    }


    @Override
    public boolean acceptsList() {
        return false;
    }


    @Override
    Object calculate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (parameters.size() != 2 && parameters.size() != 3)
            throw new EquationException("Invalid number of parameters for Date() (need 2; found " + parameters.size() + ")", 1);

        Object objArray = getParameter(0).evaluate(topNode, nodeStack, locale, properties);
        if (!(objArray instanceof DateTimeValue))
            throw new EquationException("The passed in first parameter needs to be a Date. Passed in value is a " +
                    (objArray == null ? "null" : objArray.getClass().getName()), 1);

        DateTimeValue dateTime1 = (DateTimeValue) objArray;

        objArray = getParameter(1).evaluate(topNode, nodeStack, locale, properties);
        if (!(objArray instanceof DateTimeValue))
            throw new EquationException("The passed in second parameter needs to be a Date. Passed in value is a " +
                    (objArray == null ? "null" : objArray.getClass().getName()), 1);

        DateTimeValue dateTime2 = (DateTimeValue) objArray;

        // Both instants are read in UTC, so the day count and the leap-year test below both use
        // UTC dates.
        ZonedDateTime from = dateTime1.toInstant2().atZone(ZoneId.of("UTC"));
        ZonedDateTime to = dateTime2.toInstant2().atZone(ZoneId.of("UTC"));
        // Counts only complete days, dropping any part of a day, and the count is negative when
        // date2 comes before date1.
        long ndays = ChronoUnit.DAYS.between(from, to);

        int type = 0;
        if (parameters.size() == 3) {
            Object objectYearArray = getParameter(2).evaluate(topNode, nodeStack, locale, properties);
            // A basis that is not a Number gives "#N/A" instead of an exception.
            if (!(objectYearArray instanceof Number))
                return "#N/A";
            Number basis = (Number) objectYearArray;
            type = basis.intValue();
        }
        // Basis 3 uses 365, and basis 1 uses 366 or 365 depending on whether the first date's year
        // is a leap year. Every other value, including 0 and 2, uses 360.
        double base = 360;
        if (type == 3) base = 365;
        else if (type == 1) {
            if (from.toLocalDate().isLeapYear())
                base = 366;
            else
                base = 365;
        }

        // The first of January to the first of July in a leap year is 182 days: basis 1 gives 182
        // / 366, about 0.497, and basis 0 gives 182 / 360, about 0.506.
        return NumberUtils.divide(Long.valueOf(ndays), Double.valueOf(base), properties.getBoolean("use.decimal"));
    }
}
