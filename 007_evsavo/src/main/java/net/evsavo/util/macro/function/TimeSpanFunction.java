/*
 * Builds an ArrayValue span from hours, minutes and seconds arguments so it can be added to or
 * subtracted from a time. Each argument must evaluate to a non-null Number, or #N/A is returned at
 * once. The span is given zeros for its first three constructor arguments.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * TIMESPAN function.
 *
 */
public class TimeSpanFunction extends BaseFunction {
    public TimeSpanFunction() {
        super(1);
        name = "TIMESPAN";
        syntax = "TIMESPAN(hours,minutes,seconds)";
        description = "Can be added to a time to offset it.";
        paramCount = 3;
        paramNames = new String[]{"Hours", "Minutes", "Seconds"};
        paramDescriptions = new String[]{"is the number of hours to offset.", "is the number of minutes to offset.",
                "is the number of seconds to offset."};
        paramTypes = new String[]{"number", "number", "number"};
        category = "Date & Time";
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, final Locale locale) throws EquationException {
        // A wrong argument count is thrown as an exception, while a non-numeric argument is
        // returned as #N/A.
        if (children.size() != 3)
            throw new EquationException("Invalid number of parameters for TIMESPAN() (need 3; found " + children.size() + ")", 1);

        Object[] objectHourArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // Each argument is checked before the next is evaluated, so an earlier failure means later
        // arguments are never evaluated.
        if ((objectHourArray == null) || (objectHourArray[0] == null) || !(objectHourArray[0] instanceof Number))
            return new Object[]{"#N/A"};
        Number hours = (Number) objectHourArray[0];
        Object[] objectMinuteArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectMinuteArray == null) || (objectMinuteArray[0] == null) || !(objectMinuteArray[0] instanceof Number))
            return new Object[]{"#N/A"};
        Number minutes = (Number) objectMinuteArray[0];
        Object[] objectSecondArray = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectSecondArray == null) || (objectSecondArray[0] == null) || !(objectSecondArray[0] instanceof Number))
            return new Object[]{"#N/A"};
        Number seconds = (Number) objectSecondArray[0];

        // The three leading zeros fill the span's first three constructor arguments, and the given
        // numbers are passed on without rounding here.
        ArrayValue span = new ArrayValue(0, 0, 0, hours, minutes, seconds);
        return new Object[]{span};
    }
}
