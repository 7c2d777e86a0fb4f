/*
 * Implements DATEVALUE. Each of the three arguments is evaluated, and the first element of its
 * result must be a Number, or the call yields "#N/A". A year below 1900, or a month or day of zero
 * or less, yields "#NUM!". Otherwise the serial number comes from DaysFunction.serialNumber. The
 * constructor only fills in the name, syntax, description, parameter metadata and category fields.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class DateValueFunction extends MacroFunction {

    public DateValueFunction() {
        super(1);
        name = "DATEVALUE";
        syntax = "DATEVALUE(year,month,day)";
        description = "Returns the Serial number of the given date defined by the " +
                "given year, month and day, using the 1900 date system.";
        paramCount2 = 3;

        paramNames = new String[]{
                "Year",
                "Month",
                "Day",
        };

        paramDescriptions = new String[]{
                "is the number for the year.",
                "is the number for the month.",
                "is the number for the day.",
        };

        paramTypes = new String[]{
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
        // Any count other than three throws an EquationException instead of returning an error
        // value.
        if (arguments.size() != 3)
            throw new EquationException("Invalid number of parameters for DateValue() (need 3; found " + arguments.size() + ")",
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

        // Only lower bounds are checked, so a month above 12 or a large day is passed on. For
        // example, DATEVALUE(1900,1,1) gives 1 and DATEVALUE(1900,3,1) gives 61.
        if (year.longValue() < 1900 || month.longValue() <= 0 || day.longValue() <= 0)
            return new Object[]{"#NUM!"};

        long number = DaysFunction.serialNumber(year, month, day);
        return new Object[]{(Object) number};
    }
}
