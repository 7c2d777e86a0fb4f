/*
 * Implements the TIMEVALUE macro function. It evaluates three child expressions for hour, minute
 * and second, checks that the first value of each is a Number, and returns that time as a fraction
 * of a 24-hour day. A missing or non-numeric argument gives the "#N/A" error string instead of
 * throwing; only a wrong child count throws.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * returns the fraction of a day given hour, minute, second
 *
 */
public class TimeValueFunction extends BaseFunction {
    public TimeValueFunction() {
        super(1);
        name = "TIMEVALUE";
        syntax = "TIMEVALUE(hour,minute,second)";
        description = "Returns the decimal number of the time.";
        paramCount = 3;
        paramNames   = new String[] {"Hour", "Minute", "Second"};
        paramDescriptions = new String[] {"is the number for the hour.",
                "is the number for the minute.",
                "is the number for the second."};
        paramTypes = new String[] {"number", "number", "number"};
        category = "Date & Time";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // The child count is checked here, at evaluation time, so a wrong count surfaces as an
        // EquationException from this call.
        if (children.size() != 3) {
            throw new EquationException("Invalid number of parameters for TimeValue() (need 3; found " + children.size() + ")", 1);
        }

        Object[] objectHourArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // Only element 0 of each argument is used, so extra values of a multi-value argument are
        // ignored.
        if ((objectHourArray == null) || (objectHourArray[0] == null) || (!(objectHourArray[0] instanceof Number))) {
            return new Object[] {"#N/A"};
        }
        Number hour = (Number) objectHourArray[0];

        Object[] objectMinuteArray = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectMinuteArray == null) || (objectMinuteArray[0] == null) || (!(objectMinuteArray[0] instanceof Number))) {
            return new Object[] {"#N/A"};
        }
        Number minute = (Number) objectMinuteArray[0];

        Object[] objectSecondArray = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale);
        if ((objectSecondArray == null) || (objectSecondArray[0] == null) || (!(objectSecondArray[0] instanceof Number))) {
            return new Object[] {"#N/A"};
        }
        Number second = (Number) objectSecondArray[0];

        // longValue drops any fraction, so 1.9 hours counts as 1 hour. Example: 6, 30, 0 gives
        // 23400 seconds, and 23400 / 86400 is about 0.2708. Values are not range-checked, so 25
        // hours gives a result above 1.
        double actualTime = (hour.longValue() * 60 * 60) + (minute.longValue() * 60) + (second.longValue());
        double totalTime = 24 * 60 * 60;
        return new Object[] {actualTime / totalTime};
    }
}
