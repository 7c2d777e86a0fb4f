/*
 * Implements the MEDIAN formula function. evaluate collects every Number from every argument into
 * a list, sorts it, and then picks the middle element or averages the two middle elements. An
 * error value in any argument is returned at once, and values that are not Numbers are skipped.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Calculates median, or the number in the middle of a set of numbers.
 */
public class MedianFunction extends BaseFunction {
    /**
     * Number of collected values. It lives on the instance and is reset at the start of each
     * evaluate call.
     */
    private int count = 0;

    public MedianFunction() {
        super(1);
        name = "MEDIAN";
        syntax = "MEDIAN(number1,number2,...)";
        description = "Returns the median of the given numbers. The median is the number in the middle of a set of numbers.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the median."};
        paramTypes = new String[]{"number"};
        category = "Statistical";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        count = 0;
        ArrayList<Number> vals = new ArrayList<Number>();
        for (int index = 0; index < children.size(); ++index) {
            Token tok = children.get(index);

            // Only EmptyToken arguments are skipped here, found by a type test.
            if (tok instanceof EmptyToken)
                continue;

            Object[] values = tok.evaluateNonEmpty(topNode, nodeStack, locale);
            for (int valueIndex = 0; valueIndex < values.length; ++valueIndex) {
                Object value = values[valueIndex];

                // if value is an error, return error
                Object[]           rtn;
                if ((rtn = checkError(value)) != null)
                    return rtn;

                // ignore non-numbers
                if (!(value instanceof Number))
                    continue;
                vals.add((Number)value);

                count++;
            }
        }

        // With no numeric values the result is 0, not an error.
        if (count == 0)
            return new Object[]{0};

        // sorts the array from smallest to the largest
        Collections.sort(vals, new NumberUtils.NumberComparator());

        // For an odd count the middle index is taken. For example 3, 1, 2 sort to 1, 2, 3, count 3
        // gives midF 1, and the result is 2, passed through NumberUtils.normalize.
        int midF = count / 2;
        if (count % 2 != 0) {
            Number element = vals.get(midF);
            return new Object[]{NumberUtils.normalize(element)};
        } else {
            // For an even count the two middle elements are summed and divided by 2. For example
            // 4, 1, 3, 2 sort to 1, 2, 3, 4; midF 2 picks 3 and index 1 picks 2, so the sum 5 goes
            // to NumberUtils.divide3 with 2.
            Number element = vals.get(midF);
            Number element2 = vals.get(count / 2 - 1);
            return new Object[]{NumberUtils.divide3(NumberUtils.add2(element, element2), 2)};
        }
    }
}
