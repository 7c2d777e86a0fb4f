/*
 * Implements the SECOND formula function. evaluate requires exactly one argument and checks that
 * its first value is a DateTimeValue. It then returns the seconds field of that value's local
 * date-time.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * Returns the seconds of the given time (hour, minute, and second).
 */
public class SecondFunction extends BaseFunction {
    public SecondFunction() {
        super(1);
        name = "SECOND";
        syntax = "SECOND(date)";
        description = "Returns the seconds of the given time (hour, minute, and second).";
        paramCount = 3;
        paramNames = new String[]{"date"};
        paramDescriptions = new String[]{"is the date to extract the second from."};
        paramTypes = new String[]{"number"};
        category = "Date & Time";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Any argument count other than one raises an EquationException with code 1, whatever
        // paramCount says.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for Month() (need 1; found " + children.size() + ")", 1);

        Object[] objArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // An empty result raises code 4. A null or non-date value raises code 1 and names its
        // class.
        if (objArray.length == 0)
            throw new EquationException("Passed in value was no data", 4);
        if (!(objArray[0] instanceof DateTimeValue))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);
        DateTimeValue dateTime = (DateTimeValue)objArray[0];

        // LocalDateTime.getSecond returns 0 to 59, so 10:15:42 gives 42.
        return new Object[]{dateTime.toLocalDateTime().getSecond()};
    }
}
