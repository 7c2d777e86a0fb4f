package net.evsavo.util.macro.functions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.env.EquationException;

/**
 * DateDif(start_date,end_date,unit) function.
 */
public class DateDifFunction extends MacroFunction {

    /**
     * Create a DateDif function.
     */
    public DateDifFunction() {
        super(1);
        name = "DATEDIF";
        syntax = "DATEDIF(start_date,end_date,unit)";
        description = "Calculates the number of days, months, or years between two dates.";
        paramNames = new String[]{"StartDate", "EndDate", "Units"};
        paramDescriptions = new String[]{"A date that represents the first, or starting, date of the period.", "A date that represents the last, or ending, date of the period.", "D, M, MD, Y, YD, or YM"};
        paramTypes = new String[]{"date", "date", "text"};
        paramCount2 = paramNames.length;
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
     * @return the difference between the two dates in the given unit.
     * @throws net.evsavo.env.EquationException
     *          if an error evaluating the parameters passed to the function.
     */
    @Override
    Object[] compute(net.evsavo.datasource.DataSourceNode dataNode, net.evsavo.datasource.DataSourceNode[] globals, Locale locale)
            throws EquationException {
        if (arguments.size() != 3)
            throw new EquationException("Invalid number of parameters for DATEDIF() (need 3; found " + arguments.size() + ")", 1);

        try {
            // A missing start or end value ("#N/A") is returned as the result instead of raising
            // an error.
            Object obj = getDateArgument(dataNode, globals, locale, 0);
            if (!(obj instanceof Date))
                return new Object[]{obj};
            Date date1 = (Date) obj;

            obj = getDateArgument(dataNode, globals, locale, 1);
            if (!(obj instanceof Date))
                return new Object[]{obj};
            Date date2 = (Date) obj;

            Object[] oa = getArgument(2).evaluate(dataNode, globals, locale);
            if ((oa == null) || (oa.length < 1) || (oa[0] == null) || !(oa[0] instanceof String))
                return new Object[]{"#N/A"};

            String unit = (String) oa[0];
            boolean reverseResult = false;

            // For YD, YM and MD the comparison ignores years by moving the end date into the start
            // date's year.
            if ("YD".equals(unit) || "YM".equals(unit) || "MD".equals(unit)) {
                if ("YM".equals(unit)) {
                    // The YM sign is decided before the move, because after it both years are
                    // equal.
                    if (date1.getYear() > date2.getYear())
                        reverseResult = true;
                }
                // for YD, YM and MD the end date is moved into the start date's year, or the year
                // after when it would otherwise fall before the start
                Date moved = new Date(date1.getYear(), date2.getMonth(), date2.getDate());
                if (date2.compareTo(date1) >= 0 && moved.compareTo(new Date(date1.getYear(), date1.getMonth(), date1.getDate())) < 0)
                    moved = new Date(date1.getYear() + 1, date2.getMonth(), date2.getDate());
                date2 = moved;
            }
            // The dates are ordered so date1 <= date2, and reverseResult is toggled on each swap.
            // A YM reversal followed by a swap cancels out.
            if (date1.compareTo(date2) > 0) {
                Date temp = date2;
                date2 = date1;
                date1 = temp;
                if (reverseResult == false)
                    reverseResult = true;
                else
                    reverseResult = false;
            }

            Number result = 0;

            if ("D".equals(unit))
            {
                // Whole days, truncated: a gap of 36 hours gives 1.
                result = (int) (((date2.getTime() - date2.getTimezoneOffset() * 60000L) - (date1.getTime() - date1.getTimezoneOffset() * 60000L)) / (1000 * 60 * 60 * 24));
            } else if ("M".equals(unit)) {
                // Months differ by year*12+month. If the end day-of-month is earlier, the last
                // month is not complete: day 31 to day 1 two months later gives 1.
                result = (date2.getYear() * 12 + date2.getMonth()) - (date1.getYear() * 12 + date1.getMonth());

                if (result.intValue() != 0 && (date1.getDate() > date2.getDate()))
                    result = result.intValue()-1;
            } else if ("MD".equals(unit)) {
                // A plain day-of-month difference, which can be negative.
                result = date2.getDate()-date1.getDate();
             } else if ("Y".equals(unit))
            {
                result = (date2.getYear() - date1.getYear());

                // One year is dropped when the end's month and day, placed in the start year, fall
                // before the start date.
                if (date1.compareTo(new Date(date1.getYear(), date2.getMonth(), date2.getDate())) > 0)
                    result = result.intValue() -1;
            } else if ("YD".equals(unit)) {
                result = (int) (((date2.getTime() - date2.getTimezoneOffset() * 60000L) - (date1.getTime() - date1.getTimezoneOffset() * 60000L)) / (1000 * 60 * 60 * 24));
            } else if ("YM".equals(unit))
            {
                result =  (date2.getYear() - date1.getYear()) * 12 + date2.getMonth()-date1.getMonth();
                if (result.intValue() != 0 && (date1.getDate() > date2.getDate()))
                    result = result.intValue() -1;
            } else 
                throw new EquationException("DATEDIF units parameter unrecognized: " + unit, 2);

            // Restores the sign for arguments given in reverse order.
            if(reverseResult)
                result = -result.intValue();

			// The result is always returned as an Integer.
			return new Object[]{result.intValue()};
        } catch (ParseException pe) {
            throw new EquationException("Problem evaluating DATEDIF function for expression: " + arguments, pe, 0);
        }
    }

    /**
     * Get a date value from the passed argument (which can be a String that is converted to a Date).
     *
     * @param dataNode the data node we are referencing.
     * @param locale   Locale to be used for formatting.
     * @param argInx   the argument to retrieve.
     * @return the retrieved date.
     * @throws java.text.ParseException if any data converting dates.
     * @throws net.evsavo.env.EquationException
     *                                  if an invalid value.
     */
    private Object getDateArgument(net.evsavo.datasource.DataSourceNode dataNode, net.evsavo.datasource.DataSourceNode[] globals,
                                   Locale locale, int argInx) throws EquationException, java.text.ParseException {
        Object[] oa = getArgument(argInx).evaluate(dataNode, globals, locale);
        // Empty or null input gives "#N/A", which compute returns unchanged.
        if ((oa == null) || (oa.length < 1) || (oa[0] == null))
            return "#N/A";
        // strings are parsed as yyyy-MM-dd dates
        if (oa[0] instanceof String)
            oa[0] = new SimpleDateFormat("yyyy-MM-dd").parse((String) oa[0]);
        // A String that does not parse throws ParseException, which compute reports with code 0.
        if (!(oa[0] instanceof Date))
            throw new EquationException("Error getting date from: " + oa[0].toString(), 2);

        return oa[0];
    }
}
