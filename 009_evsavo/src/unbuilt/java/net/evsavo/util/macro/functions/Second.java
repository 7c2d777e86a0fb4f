/*
 * Takes an hour, a minute and a second and returns the second as an int. Exactly three arguments
 * are required. Each is evaluated in order and must be a non-null Number; otherwise the result is
 * "#N/A" and later arguments are not evaluated. The hour and minute are checked but take no part
 * in the result.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class Second extends MacroFunction {
    public Second() {
        super(1);
        name = "SECOND";
        syntax = "SECOND(hour,minute,second)";
        description = "Returns the seconds of the given time (hour, minute, and second).";
        paramCount = 3;
        paramNames = new String [] {"Hour", "Minute", "Second"};
        paramDescriptions = new String [] {"is the number for the hour.", "is the number for the minute.", "is the number for the second."};
        paramTypes = new String [] {"number", "number", "number"};
        category = "Date & Time";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object[] compute(DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        // Two or four arguments raise the same exception, and its message reports the count found.
        if (arguments.size() != 3) {
            throw new EquationException("Invalid number of parameters for Second() (need 3; found " + arguments.size() + ")", 1);
        }

        // Get hour
        Number hour;
        Object [] _operand = getArgument(0).evaluate(start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null || !(_operand[0] instanceof Number))
        	return new Object[]{"#N/A"};
        hour = (Number) _operand[0];

        // Get minute
        Number minute;
        _operand = getArgument(1).evaluate(start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null || !(_operand[0] instanceof Number))
        	return new Object[]{"#N/A"};
        minute = (Number) _operand[0];

        // Get seconds
        Number second;
        _operand = getArgument(2).evaluate(start, currentNodeList, locale);
        if (_operand == null || _operand[0] == null || !(_operand[0] instanceof Number))
        	return new Object[]{"#N/A"};
        second = (Number) _operand[0];

        // intValue truncates toward zero, so 59.9 gives 59, and 75 stays 75 without being folded
        // into a minute.
        return new Object[]{second.intValue()};
    }
}
