/*
 * Returns the month number of a date-time argument using java.time's Month, where January is 1 and
 * December is 12. It takes exactly one argument and uses only the first value that argument
 * evaluates to. It throws EquationException with code 4 for an empty result, and with code 1 for a
 * wrong argument count or a value that is not a DateTimeValue.
 */
package net.evsavo.util.macro.functions;

import java.time.Month;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

public class MonthFunction extends BaseFunction {

    public MonthFunction() {
        super(1);
        category = "Date & Time";
        name = "MONTH";
        syntax = "MONTH(date)";
        description = "Returns the month of the given date.";
        paramCount = 1;
        paramNames = new String[]{"Date"};
        paramDescriptions = new String[]{"is the date to extract the month from."};
        paramTypes = new String[]{"number"};
    }

    @Override
    public boolean isVariadic() {
        return false;
    }

    @Override
    Object[] computeValues(final DataSourceNode topNode, final DataSourceNode[] nodeStack,
                           final Locale locale, final ReportProperties properties)
            throws EquationException {
        if (tokens.size() != 1)
            throw new EquationException("Invalid number of parameters for Month() (need 1; found " + tokens.size() + ")", 1);

        Object[] objArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        if (objArray.length == 0)
            throw new EquationException("Passed in value was no data", 4);
        if (!(objArray[0] instanceof DateTimeValue))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);
        DateTimeValue date = (DateTimeValue) objArray[0];
        // The month comes from the LocalDateTime view of the value, so a date in March yields
        // Month.MARCH and then 3.
        Month month = date.toLocalDateTime().getMonth();
        return new Object[]{month.getValue()};
    }
}
