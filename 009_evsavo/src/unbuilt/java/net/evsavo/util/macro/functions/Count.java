package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Counts the values returned by its arguments.
 */

public class Count extends MacroFunction {
    public Count() {
        super(1);
        name = "COUNT";
        syntax = "COUNT(value1,value2,...)";
        description = "Counts the number of values in a range that contains numbers.";
        paramCount2 = -255;
        paramNames = new String[]{"Value"};
        paramDescriptions =
                new String[]{"value1,value2,... are 1 to 255 arguements that can contain or refer to a variety of different types of data."};
        paramTypes = new String[]{"number"};
        category = "Statistical";
    }

    /**
     * Returns true if this function depends on anything that might change, such as the date or a random number, such that it
     * must be recalculated each time it is used.
     *
     * @return boolean
     */
    public boolean isVolatile() {
        // Reported as volatile, so it is recalculated each time it is used.
        return true;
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
        long count = 0;
        for (int i = 0; i < arguments.size(); i++) {
            Expression expr = arguments.get(i);
            if (expr instanceof RangeNode) {
            } else {
                // single
                Object[] oa = expr.evaluate(currRow, nextRows, locale);
                // A lone null counts as no value. Every other returned value is counted, whatever
                // its type.
                if ((oa.length == 1) && (oa[0] == null))
                    oa = new Object[0];
                count += oa.length;
            }
        }
        // The count is returned as a Long.
        return new Object[]{count};
    }
}
