package net.evsavo.util.macro.function;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * WEEKDAY: returns the day of the week of a DateTimeValue as an int.
 */
public class Weekday extends BaseFunction {
    /**
     * Constructor. Sets the number of children up.
     */
    public Weekday() {
        super(1);

        name = "WEEKDAY";
        syntax = "WEEKDAY(date)";
        description = "Returns a Variant (Integer) containing a whole number representing the day of the week.";

        paramCount = 3;
        paramNames = new String[] {"date"};
        paramDescriptions = new String[] {"is the date to extract the weekday from."};
        paramTypes = new String[] {"number"};
        category = "Date & Time";
    }



    /**
     * @see net.evsavo.util.macro.function.Token#isConstant()
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Evaluate the method and return an array of the values.
     *
     * @param topNode   topmost node in the bean. If "top" is top="/" then this is what it maps to.
     * @param nodeStack the stack of nodes (names) we descended to get to the current node.
     * @return the array of value returned. This is an array of native / java.lang values (ie- strings, numbers).
     * @throws EquationException if anything goes wrong with processing the token.
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode nodeStack[], java.util.Locale locale) throws EquationException {
        // Exactly one argument is accepted; any other count throws.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for Day() (need 1; found " + children.size() + ")", 1);

        Object[] objArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // An empty result throws with code 4 rather than returning an error value.
        if (objArray.length == 0)
            throw new EquationException("Passed in value was no data", 4);

        // Numbers are not converted to dates; any value that is not a DateTimeValue throws.
        if (!(objArray[0] instanceof net.evsavo.util.datetime.DateTimeValue))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);
        net.evsavo.util.datetime.DateTimeValue dateTime = (net.evsavo.util.datetime.DateTimeValue)objArray[0];
        // If getDateTime() returns a java.time value, getDayOfWeek().getValue() numbers Monday as
        // 1 through Sunday as 7.
        Object rtn[] = new Object[] {dateTime.toLocalDateTime().getDayOfWeek().getValue()};
        return rtn;
    }
}
