/*
 * Extracts the minute, 0 to 59, from a date-time argument. Exactly one argument is required. It is
 * evaluated, and only its first value is used, which must be a DateTimeValue; otherwise an
 * EquationException names the actual class or null.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.ReportProperties;

public class MinuteFunction extends BaseFunction {

    public MinuteFunction() {
        super(1);
        category = "Date & Time";
        name = "MINUTE";
        syntax = "MINUTE(date)";
        description = "Returns the minutes of the given time (hour, minute, and second).";
        paramCount = 3;
        paramNames = new String[]{"date"};
        paramDescriptions = new String[]{"is the date to extract the minute from."};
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
        // An argument that evaluates to no values at all is reported with code 4, apart from the
        // type error's code 1.
        if (objArray.length == 0)
            throw new EquationException("Passed in value was no data", 4);
        if (!(objArray[0] instanceof DateTimeValue))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);
        DateTimeValue date = (DateTimeValue) objArray[0];
        // The minute is read after converting to LocalDateTime, so a value at 14:37 gives 37,
        // returned as a boxed Integer.
        return new Object[]{date.toLocalDateTime().getMinute()};
    }
}
