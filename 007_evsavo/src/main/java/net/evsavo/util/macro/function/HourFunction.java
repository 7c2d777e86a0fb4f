package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * Take a date and return the hour (hour, minute and second) from it.
 */
public class HourFunction extends BaseFunction {
    public HourFunction() {
        super(1);
        name = "HOUR";
        syntax = "HOUR(date)";
        description = "Returns the hour of the given time (hour, minute, and second).";
        // evaluate checks the child count against 1 directly and does not read paramCount.
        paramCount = 3;
        paramNames = new String[]{"date"};
        paramDescriptions = new String[]{"is the date to extract the hour from."};
        paramTypes = new String[]{"number"};
        category = "Date & Time";
    }

    /**
     * Is the isVariable the same for every subclass type? If so, then we should cache that data. Note that the database
     * value variables will be ignored.
     * <p/>
     * If false then no child can return isVariable as true, and we can cache the value returned from evaluate.
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Evaluate the function and return the result.
     *
     * @param topNode   the node in the data source we are currently "pointing" to at the top-most level (-1).
     * @param nodeStack the node in the data source we are currently "pointing" to, for each level.
     * @param locale    the local for the translated text.
     * @return the value. A Object[] is returned as some return sets (i.e. for a database).
     * @throws EquationException
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Exactly one parameter is accepted.
        if (children.size() != 1) {
            throw new EquationException("Invalid number of parameters for Month() (need 1; found " + children.size() + ")", 1);
        }

        Object[] objArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // An empty result throws an EquationException with code 4 instead of returning an error
        // value.
        if (objArray.length == 0)
            throw new EquationException("Passed in value was no data", 4);

        // No DateTimeValue.convert is attempted here, so only values that are already
        // DateTimeValue are accepted. Anything else throws, naming the actual class.
        if (!(objArray[0] instanceof DateTimeValue)) {
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);
        }

        DateTimeValue dateTime = (DateTimeValue) objArray[0];
        return new Object[]{dateTime.toLocalDateTime().getHour()};
    }
}
