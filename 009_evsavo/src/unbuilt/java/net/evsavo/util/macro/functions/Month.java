/*
 * Takes exactly three arguments and checks that each one evaluates to a Number. It then returns
 * the second argument truncated to an Integer. The first and third values are only checked for
 * type and do not affect the result.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the Month function in Excel
 */
public class Month extends MacroFunction {

    public Month()
    {
        super(1);
        name = "MONTH";
        syntax = "MONTH(year,month,day)";
        description = "Returns the month of the given year, month, and day.";
        paramCount2 = 3;
        paramNames = new String[]{"Year", "Month", "Day"};
        paramDescriptions = new String[]{"is the number for the year.", "is the number for the month.", "is the number for the day."};
        paramTypes = new String[]{"number", "number", "number"};
        category = "Date & Time";
    }

    @Override
    public boolean isVolatile()
    {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parentNodes, Locale locale) throws EquationException
    {
        // A wrong argument count throws instead of returning an error value.
        if (arguments.size() != 3)
            throw new EquationException("Invalid number of parameters for Date() (need 3; found " + arguments.size() + ")", 1);
        Object[] results = getArgument(0).evaluate(currentNode, parentNodes, locale);
        // The arguments are checked in order, and the first one that is null or not a number gives
        // #N/A without evaluating the rest.
        if ((results == null) || (results[0] == null) || !(results[0] instanceof Number))
            return new Object[]{"#N/A"};
        Number year = (Number)results[0];

        Object[] results1 = getArgument(1).evaluate(currentNode, parentNodes, locale);
        if ((results1 == null) || (results1[0] == null) || !(results1[0] instanceof Number))
            return new Object[]{"#N/A"};
        Number month = (Number)results1[0];

        Object[] results2 = getArgument(2).evaluate(currentNode, parentNodes, locale);
        if ((results2 == null) || (results2[0] == null) || !(results2[0] instanceof Number))
            return new Object[]{"#N/A"};
        Number day = (Number)results2[0];

        // Only the second argument makes the result, truncated by intValue: MONTH(1, 13.7, 5)
        // gives 13. No range check is made, so values above 12 pass through.
        return new Object[]{Integer.valueOf(month.intValue())};
    }
}
