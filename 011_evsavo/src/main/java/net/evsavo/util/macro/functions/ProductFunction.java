/*
 * Implements PRODUCT. It evaluates every argument and multiplies each numeric value into an
 * Accumulator that starts at 1. Non-numeric values are skipped, and the first error value stops
 * evaluation and is returned. When no numeric value was seen, the result is 0 rather than 1.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.Accumulator;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The PRODUCT() function
 *
 */
public class ProductFunction extends BaseFunction {
    /**
     * Holds how many values were multiplied in the most recent computeValues call.
     */
    private int count = 0;

    public ProductFunction() {
        super(1);
        this.name = "PRODUCT";
        this.syntax = "PRODUCT(number1,number2,...)";
        this.description = "Returns the multiplication of all number given as arguments, which can be numbers of names, arrays, or references that contain numbers.";
        // variadic
        this.paramCount = -255;
        this.paramNames = new String[]{"Number"};
        this.paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
        this.paramTypes = new String[]{"number"};
        this.category = "Statistical";
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {

        Accumulator total = new Accumulator(1);
        // The reset is needed because the field outlives a single call; without it, a second
        // evaluation would start from the previous count.
        count = 0;
        for (int index = 0; index < tokens.size(); index++) {
            Token tok = tokens.get(index);
            // EmptyToken arguments add no factor.
            if (tok instanceof EmptyToken)
                continue;
            Object[] values = tok.evaluate(topNode, nodeStack, locale, properties);
            for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                Object value = values[valueIndex];
                Object[] rtn = checkError(value);
                if (rtn != null)
                    return rtn;
                if (value instanceof Number) {
                    total.multiply((Number) value);
                    count++;
                }
            }
        }
        // With no numbers, for example only text arguments, the answer is 0 and not the
        // Accumulator's starting value of 1.
        if (count == 0)
            return new Object[]{0L};

        // For arguments 2, "x" and 3.5, "x" is skipped and the product is 7.
        return new Object[]{total.product()};
    }
}
