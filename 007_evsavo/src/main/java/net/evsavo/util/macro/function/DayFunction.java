package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;

public class DayFunction extends BaseFunction {


    public DayFunction() {
            super(1);
            name = "DAY";
            syntax = "DAY(date)";
            description = "Returns the day of the given year, month, and day.";

            paramCount = 3;
            paramNames = new String[]{"date"};
            paramDescriptions = new String[]{"is the date to extract the day of the month from."};
            paramTypes = new String[]{"number"};
            category = "Date & Time";
    }

    /**
     * Day can not be pre-evaluated.
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Evaluate the DAY.
     *
     * @param topNode top node. Should be the root of the XML.
     * @param nodeStack the node stack with the last node the one we want to get the fields of.
     * @param locale locale.
     * @return the resulting value
     * @throws EquationException thrown if invalid format
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Exactly one argument is required.
        if (children.size() != 1)
            throw new EquationException("Invalid number of parameters for Day() (need 1; found " + children.size() + ")", 1);


        Object[] objArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // An empty result throws with code 4 instead of returning an error value.
        if (objArray.length == 0)
            throw new EquationException("Passed in value was no data", 4);
        // Only a DateTimeValue is accepted. A Date or a serial number throws.
        if (!(objArray[0] instanceof DateTimeValue))
            throw new EquationException("The passed in parameter needs to be a Date. Passed in value is a " + (objArray[0] == null ? "null" : objArray[0].getClass().getName()), 1);

        DateTimeValue dateTime = (DateTimeValue) objArray[0];

        // The day of the month, 1 to 31, of the stored date-time as it stands in its own zone.
        return new Object[]{dateTime.toLocalDateTime().getDayOfMonth()};
    }
}
