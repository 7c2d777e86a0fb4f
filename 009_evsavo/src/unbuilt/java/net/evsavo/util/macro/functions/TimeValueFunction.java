/*
 * Implements TIMEVALUE. It converts hours, minutes and seconds into a fraction of a day as a
 * double, without wrapping at one day.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns the given hours, minutes and seconds as a fraction of a day.
 */
public class TimeValueFunction extends MacroFunction {

    public TimeValueFunction() {
        super(1);
        this.name = "TIMEVALUE";
        this.syntax = this.name + "(hour,minute,second)";
        this.description = "Returns the decimal number of the time.";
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
            // Exactly three arguments are required, and any other count throws.
            throw new EquationException("Invalid number of parameters for TimeValue() " +
                    "(need 3; found " + arguments.size() + ")", 1);
        }

        // Evaluation goes from left to right and stops at the first null or non-Number result with
        // "#N/A".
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

        // longValue truncates each part, so 1.5 hours counts as 1 hour. The sum is formed in long
        // arithmetic and only then widened to double.
        double total = hours.longValue() * 60L * 60L + minutes.longValue() * 60L + seconds.longValue();

        // Dividing by 86400 seconds: (12,0,0) gives 43200 / 86400 = 0.5, and (36,0,0) gives 1.5
        // because the result is not reduced to a single day.
        return new Object[] {total / (24L * 60L * 60L)};
    }
}
