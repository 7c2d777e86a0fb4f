/*
 * Implements TIMESPAN. It evaluates three numeric arguments and wraps them as the hours, minutes
 * and seconds of a DateOffset whose years, months and days are zero; SubtractFunction applies such
 * offsets one component at a time.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Can be added to a time to offset it.
 * Ex: "=TIME (14,25,43)+TIMESPAN (0,0,10)" yields: 2:25:53 PM
 */
public class TimeSpanFunction extends MacroFunction {

    public TimeSpanFunction() {
        super(1);
        this.name = "TIMESPAN";
        this.syntax = this.name + "(hours,minutes,seconds)";
        this.description = "Can be added to a time to offset it.";
        this.paramCount2 = 3;
        this.paramNames = new String[] { "Hours", "Minutes", "Seconds" };
        this.paramDescriptions = new String[] { "is the number of hours to offset.", "is the number of minutes to offset.", "is the number of seconds to offset." };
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
            // Exactly three arguments are required, and any other count throws rather than
            // yielding "#N/A".
            throw new EquationException("Invalid number of parameters for TIMESPAN() " +
                    "(need 3; found " + arguments.size() + ")", 1);
        }

        // Each argument is evaluated in turn, and the first null or non-Number result stops
        // evaluation with "#N/A".
        Object val = getArgument(0).evaluate(focus, allNodes, locale)[0];
        if ((val == null) || !(val instanceof Number)) {
            return new Object[] {"#N/A"};
        }
        Number hours = (Number) val;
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

        // The Number objects are stored as they are, without truncation. SubtractFunction later
        // calls intValue on each one, so there TIMESPAN(0,1.9,0) subtracts one minute.
        DateOffset dofs = new DateOffset(0, 0, 0, hours, minutes, seconds);
        return new Object[] {dofs};
    }
}
