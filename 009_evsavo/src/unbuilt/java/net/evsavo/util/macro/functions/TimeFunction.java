/*
 * Implements TIME. It evaluates exactly three numeric arguments and returns a java.util.Date whose
 * time of day is set from them.
 */
package net.evsavo.util.macro.functions;

import java.util.Calendar;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns the time of the given hour, minute, and second.
 * Ex: TIME (14,25,43) yields: 2:25:43 PM
 */
public class TimeFunction extends MacroFunction {

    public TimeFunction() {
        super(1);
        this.name = "TIME";
        this.syntax = this.name + "(hour,minute,second)";
        this.description = "Returns the time of the given hour, minute, and second.";
        this.paramCount2 = 3;
        this.paramNames = new String[] { "Hour", "Minute", "Second" };
        this.paramDescriptions = new String[] { "is the number for the hour.", "is the number for the minute.", "is the number for the second." };
        this.paramTypes = new String[] { "number", "number", "number" };
        this.category = "Date & Time";
    }

    @Override
    public boolean isVolatile()	{
        return false;
    }

    Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException
    {
        // should be exactly 3 parameters
        if (arguments.size() != 3) {
            // Any other argument count throws an exception rather than producing a "#N/A" value.
            throw new EquationException("Invalid number of parameters for Time() " +
                    "(need 3; found " + arguments.size() + ")", 1);
        }

        // Expression.evaluate turns a null or empty result into {null}, which this check reports
        // as "#N/A".
        Object val = getArgument(0).evaluate(focus, allNodes, locale)[0];
        if ((val == null) || !(val instanceof Number)) {
            return new Object[] {"#N/A"};
        }
        Number hours = (Number) val;
        // Arguments are evaluated in order, and evaluation stops at the first invalid one.
        val = getArgument(1).evaluate(focus, allNodes, locale)[0];
        if ((val == null) || !(val instanceof Number)) {
            return new Object[] {"#N/A"};
        }
        Number minutes = (Number) val;
        val = getArgument(2).evaluate(focus, allNodes, locale)[0];
        if ((val == null) || !(val instanceof Number)) {
            return new Object[] {"#N/A"};
        }
        Number seconds = (Number) val;

        Calendar cal = Calendar.getInstance();
        // intValue truncates fractions. Year, month and day are all 0, which the lenient default
        // Calendar normalises into a fixed date, and out-of-range parts roll over: 75 minutes
        // becomes one hour and 15 minutes.
        cal.set(0, 0, 0, hours.intValue(), minutes.intValue(), seconds.intValue());
        return new Object[] {cal.getTime()};
    }
}
