/*
 * AVERAGE sums every Number produced by its non-empty arguments and divides by how many there
 * were. An argument may yield several values, and each one counts separately. Non-numeric values
 * are skipped, and the first error value stops evaluation and is returned.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.Accumulator;
import net.evsavo.util.NumberUtils;

/**
 * Returns the average (arithmetic mean) of the arguments.
 */
public class Average extends BaseFunction {
    /**
     * This field is reset at the start of every evaluation, so it only holds the count for the
     * call in progress.
     */
    private int count = 0;

    public Average() {
        super(1);
        name = "AVERAGE";
        syntax = "AVERAGE(number1,number2,...)";
        description = "Returns the average (arithmetic mean) of its arguments, which can be numbers of names, arrays, or references that contain numbers.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
        paramTypes = new String[]{"number"};
        category = "Statistical";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConstant() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        count = 0;
        Accumulator average = new Accumulator(0);

        for (int index = 0; index < children.size(); index++) {
            Token tok = children.get(index);
            // Empty arguments are skipped entirely and do not count toward the divisor.
            if (!(tok instanceof EmptyToken)) {
                Object[] values = tok.evaluateNonEmpty(topNode, nodeStack, locale);
                for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                    Object value = values[valueIndex];

                    Object[] rtn = checkError(value);
                    if (rtn != null)
                        return rtn;

                    // non-numbers are ignored.
                    if (value instanceof Number) {
                        // For example, AVERAGE(2, 4, "x") adds 2 and 4 with count 2, and divideS 6
                        // by 2 to give 3.
                        average.add((Number) value);
                        count++;
                    }
                }
            }
        }

        // When no numeric value was seen, the function returns the error string instead of
        // dividing by zero.
        if (count == 0)
            return new Object[]{"#DIV/0!"};

        return new Object[]{NumberUtils.divide3(average.sum(), count)};
    }
}
