/*
 * Computes the SUMPRODUCT macro function. Each argument is evaluated, turned into a row of numbers
 * and stored in one slot of a jagged array; corresponding entries are then multiplied across
 * arguments and the products summed. Array arguments must share one length, and an EmptyToken
 * argument leaves its slot null and takes no part. A call with no tokens, or with an empty array,
 * gives "#N/A".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.Accumulator;
import net.evsavo.xmlreport.ReportProperties;

public class SumProduct extends BaseFunction {

    public SumProduct() {
        super(1);

        name = "SUMPRODUCT";
        syntax = "SUMPRODUCT(range1,range2,...)";
        description = "Multiplies corresponding components in the given ranges, and returns the sum of those products.";

        paramCount = -255;
        paramNames = new String[]{"Range"};
        paramDescriptions = new String[]{"range1,range2,... are 1 to 255 ranges for which you want the sumProduct."};
        paramTypes = new String[]{"Range"};
        category = "Math & Trig";
    }


    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // There is one slot per argument; slots of EmptyToken arguments stay null and are skipped
        // in both loops below.
        Number[][] array = new Number[tokens.size()][];

        int fixedLen = 0;
        if (tokens.size() == 0) {
            return new Object[]{"#N/A"};
        }
        for (int index = 0; index < tokens.size(); index++) {
            Token tok = tokens.get(index);
            if (tok instanceof EmptyToken)
                continue;
            // Only the first evaluated value is used; an array argument arrives as an Object[]
            // inside it.
            Object v = tok.evaluate(topNode, nodeStack, locale, properties)[0];

            if (v instanceof Object[]) {
                Object[] values = (Object[]) v;
                Number[] subArray = new Number[values.length];
                if (values.length == 0)
                    return new Object[]{"#N/A"};
                // The first array argument fixes the length, and a later array of another length
                // yields "#N/A". A later single value after a longer array also yields "#N/A".
                if (fixedLen == 0)
                    fixedLen = values.length;
                if (values.length != fixedLen) {
                    return new Object[]{"#N/A"};
                }
                for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                    Object value = values[valueIndex];
                    if (value instanceof Number)
                        subArray[valueIndex] = (Number) value;
                    else {
                        // A non-numeric entry counts as 0, which makes the product at that
                        // position 0.
                        subArray[valueIndex] = 0L;
                    }
                }
                array[index] = subArray;
            } else {
                if (fixedLen > 1)
                    return new Object[]{"#N/A"};
                // A single value becomes a one-entry row, so it takes part only in the first
                // position's product.
                array[index] = new Number[]{(Number) v};
            }
        }

        Accumulator sum = new Accumulator(0);

        // The row count comes from the first argument that is not empty, so every other argument
        // needs at least that many entries.
        int rows = 0;
        for (Number[] row : array)
            if (row != null) {
                rows = row.length;
                break;
            }
        // For example, SUMPRODUCT({1,2},{3,4}) gives rows [1,2] and [3,4] and products 1*3=3 and
        // 2*4=8, for a sum of 11.
        for (int i = 0; i < rows; i++) {

            Accumulator product = new Accumulator(1);
            for (int j = 0; j < array.length; j++) {
                if (array[j] == null)
                    continue;
                Number value = array[j][i];
                product.multiply(value);
            }
            sum.add(product.product());
        }

        return new Object[]{sum.sum()};
    }
}
