package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.env.EquationException;

/**
 * DateSpan() function So we can add 1 year or -1 month or ... It creates an object that can be added to a date.
 */
public class DateSpanFunction extends MacroFunction {

    /**
     * Create a DateSpan function.
     */
    public DateSpanFunction() {
        super(1);
        name = "DATESPAN";
        syntax = "DATESPAN(years,months,days)";
        description = "Can be added to a date to offset it.";
        paramCount2 = 3;
        paramNames = new String[]{"Years", "Months", "Days"};
        paramDescriptions = new String[]{"is the number of years to offset.", "is the number of months to offset.", "is the number of days to offset."};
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
     * @return an offset that can be added to a date.
     * @throws net.evsavo.env.EquationException
     *          if an error evaluating the parameters passed to the function.
     */
    @Override
    Object[] compute(net.evsavo.datasource.DataSourceNode dataNode, net.evsavo.datasource.DataSourceNode[] globals, Locale locale)
            throws EquationException {
        // Exactly three arguments are required.
        if (arguments.size() != 3)
            throw new EquationException("Invalid number of parameters for DATESPAN() (need 3; found " + arguments.size() + ")", 1);

        Object[] oa = getArgument(0).evaluate(dataNode, globals, locale);
        // Parts are checked in order, and the first missing or non-numeric one gives "#N/A"
        // instead of an error.
        if ((oa == null) || (oa[0] == null) || (oa[0] instanceof Number == false))
            return new Object[]{"#N/A"};
        Number years = (Number) oa[0];

        oa = getArgument(1).evaluate(dataNode, globals, locale);
        if ((oa == null) || (oa[0] == null) || (oa[0] instanceof Number == false))
            return new Object[]{"#N/A"};
        Number months = (Number) oa[0];

        oa = getArgument(2).evaluate(dataNode, globals, locale);
        if ((oa == null) || (oa[0] == null) || (oa[0] instanceof Number == false))
            return new Object[]{"#N/A"};
        Number days = (Number) oa[0];

        // Hours, minutes and seconds are always zero. The Number values are passed as given,
        // without rounding here.
        DateOffset date = new DateOffset(years, months, days, 0, 0, 0);
        return new Object[]{date};
    }
}
