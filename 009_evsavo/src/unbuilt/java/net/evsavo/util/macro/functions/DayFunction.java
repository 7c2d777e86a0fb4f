/*
 * Implements DAY with the same three-argument shape as DATEVALUE. A wrong argument count throws an
 * EquationException, and any argument whose first result element is not a Number yields "#N/A".
 * The constructor only fills in the metadata fields.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class DayFunction extends MacroFunction {

    public DayFunction() {
        super(1);
        name = "DAY";
        syntax = "DAY(year,month,day)";
        description = "Returns the day of the given year, month, and day.";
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
        // Exactly three arguments are required; the exception carries code 1.
        if (arguments.size() != 3)
            throw new EquationException("Invalid number of parameters for Date() (need 3; found " + arguments.size() + ")",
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


        // Year and month are evaluated only for the type check. The result is the day argument's
        // intValue with no range check, so DAY(2020,5,17.9) gives 17.
        return new Object[]{(Object) day.intValue()};
    }
}
