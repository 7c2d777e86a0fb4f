package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Hour() function.
 *
 */
public class HourFunction extends MacroFunction {
    /**
     * macro constructor.
     */
    public HourFunction() {
        super(1);
        name = "HOUR";
        syntax = "HOUR(hour,minute,second)";
        description = "Returns the hour of the given time (hour, minute, and second).";
        paramCount2 = 3;
        paramNames = new String[]{"Hour", "Minute", "Second"};
        paramDescriptions = new String[]{"is the number for the hour.", "is the number for the minute.", "is the number for the second."};
        paramTypes = new String[]{"number", "number", "number"};
        category = "Date & Time";
    }


    @Override
    public boolean isVolatile() {
        return false;
    }


    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
        // Exactly three arguments are required; any other count throws before anything is
        // evaluated.
        if (arguments.size() != 3)
            throw new EquationException("Invalid number of parameters for Time() (need 3; found " + arguments.size() + ")", 1);

        Object[] obs = this.getArgument(0).evaluate(node, extraNodes, locale);
        // The checks run in order, so a bad minute still gives #N/A even when the hour is valid.
        if (obs == null || obs[0] == null || !(obs[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number hour = (Number) obs[0];

        obs = this.getArgument(1).evaluate(node, extraNodes, locale);
        if (obs == null || obs[0] == null || !(obs[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number minute = (Number) obs[0];

        obs = this.getArgument(2).evaluate(node, extraNodes, locale);
        if (obs == null || obs[0] == null || !(obs[0] instanceof Number)) {
            return new Object[]{"#N/A"};
        }
        Number second = (Number) obs[0];

        // Only the hour reaches the result, truncated by intValue: HOUR(13.9, 30, 0) gives 13.
        // Minute and second must be numbers but do not change the value.
        return new Object[]{hour.intValue()};
    }
}
