package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.Accumulator;
import net.evsavo.util.NumberUtil;

/**
 * Calculates average value.
 */

public class Average extends MacroFunction {
    private int count;

    public Average() {
        super(1);
        count = 0;
        name = "AVERAGE";
        syntax = "AVERAGE(number1,number2,...)";
        description =
                "Returns the average (arithmetic mean) of its arguments, which can be numbers of names, arrays, or references that contain numbers.";
        paramCount2 = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions =
                new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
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
        // The count is reset because the same object may be computed many times.
        count = 0;
        Accumulator accum = new Accumulator(0);
        for (int i = 0; i < arguments.size(); i++) {
            Expression expr = arguments.get(i);
            if (expr instanceof RangeNode) {
            } else {
                // single
                Object[] oa = expr.evaluate(currRow, nextRows, locale);
                for (int j = 0; j < oa.length; j++) {
                    Object o = oa[j];
                    Object[] retrunValue = checkError(o);
                    if (retrunValue != null)
                        return retrunValue;
                    // Any Number subclass is counted. Text, Booleans and nulls are skipped, not
                    // treated as 0.
                    if (o instanceof Number) {
                        accum.add((Number) o);
                        count++;
                    }
                }
            }
        }

        // With nothing to average, the result is #DIV/0! rather than 0.
        if (count == 0)
            return new Object[]{"#DIV/0!"};
        // For example, 1, 2 and 4 give divide3(7, 3). Exact division is left to NumberUtil.
        return new Object[]{NumberUtil.divide3(accum.getSum(), Integer.valueOf(count))};
    }
}
