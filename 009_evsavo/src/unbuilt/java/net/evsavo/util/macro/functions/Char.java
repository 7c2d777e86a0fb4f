package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns the character specified by a number.
 */

public class Char extends MacroFunction {
    public Char() {
        super(1);
        name = "CHAR";
        syntax = "CHAR(num)";
        description = "Returns the character specified by a number.";
        paramCount2 = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number between 1 & 255"};
        paramTypes = new String[]{"number"};
        category = "Text";
    }

    /**
     * Returns true if this function depends on anything that might change, such as the date or a random number, such that it
     * must be recalculated each time it is used.
     *
     * @return boolean
     */
    public boolean isVolatile() {
        return false;
    }

    /**
     * Used by children to make calculation.
     *
     * @param currRow
     * @param nextRows
     * @param locale
     * @return the computed value. Can not return null - if no error but value is null, then return an object[0].
     */
    Object[] compute(DataSourceNode currRow, DataSourceNode[] nextRows, Locale locale) throws EquationException {
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for CHAR()", 1);
        Object o = getArgument(0).evaluate(currRow, nextRows, locale)[0];

        Object[] retrunValue = checkError(o);
        if (retrunValue != null)
            return retrunValue;
        // Only Long is accepted, so a Double such as 65.0 gives #VALUE!.
        if (o instanceof Long) {
            int n = ((Number) o).intValue();
            // The check accepts 0 through 255. Anything outside that gives #NUM!.
            if ((n < 0) || (n > 255))
                return new Object[]{"#NUM!"};
            // Returns a Character, not a String. For example, 65 gives 'A'.
            return new Object[]{(char) n};
        }
        return new Object[]{"#VALUE!"};
    }
}
