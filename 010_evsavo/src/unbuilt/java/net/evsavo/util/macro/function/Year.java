/*
 * Extracts the calendar year from a single date argument. calculate requires exactly one parameter
 * and evaluates it. Anything that is not a DateTimeValue is rejected with an EquationException
 * that names the value's class, and otherwise the year is returned as an Integer.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

/**
 * YEAR macro function.
 */
public class Year extends MacroFunction {

    public Year() {
        super(1);
        name = "YEAR";
        syntax = "YEAR(date)";
        description = "Returns the year of the given year, month, and day.";
        paramCount = 1;
        paramNames = new String[]{"date",};
        paramDescriptions = new String[]{"is the date to extract the year from.",};
        paramTypes = new String[]{"number",};
        category = "Date & Time";
    }


    @Override
    public boolean acceptsList() {
        return false;
    }


    @Override
    Object calculate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {

        if (parameters.size() != 1)
            throw new EquationException("Invalid number of parameters for Year() (need 1; found " + parameters.size() + ")", 1);

        Object objArray = getParameter(0).evaluate(topNode, nodeStack, locale, properties);
        // A null argument also fails this check and is reported as "null".
        if (!(objArray instanceof DateTimeValue))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " +
                    (objArray == null ? "null" : objArray.getClass().getName()), 1);

        DateTimeValue dateTime = (DateTimeValue) objArray;

        // The year is read after conversion through toOffsetDateTime2, so it is the year as seen
        // in that converted offset date-time.
        return Integer.valueOf(dateTime.toOffsetDateTime2().getYear());
    }
}
