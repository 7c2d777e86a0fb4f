/*
 * Implements the MAX formula function, which scans every value produced by every non-empty
 * argument and keeps the largest number. Each argument can yield several values, so the code walks
 * both the arguments and each argument's value array. The first error value seen stops the scan
 * and is returned, and values that are not Numbers are skipped.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Returns the largest value in a set of values. Ignores logical values and text.
 */
public class MaxFunction extends BaseFunction {
    public MaxFunction() {
        super(1);
        name = "MAX";
        syntax = "MAX(number1,number2,...)";
        description = "Returns the largest value in a set of values. Ignores logical values and text.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numbers for which you want the maximum."};
        paramTypes = new String[]{"number"};
        category = "Statistical";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // numMax stays null until the first number is seen, so with no numeric values the result
        // array holds null.
        Number numMax = null, numValue;

        for (int index = 0; index < children.size(); ++index) {
            Token tok = children.get(index);

            if (isEmptyOperand(tok))
                continue;

            Object[] values = tok.evaluateNonEmpty(topNode, nodeStack, locale);
            for (int valueIndex = 0; valueIndex < values.length; ++valueIndex) {
                Object value = values[valueIndex];

                // if value is an error value, return with it
                Object[]           rtn;
                if ((rtn = checkError(value)) != null)
                    return rtn;

                // ignore non-numbers
                if (!(value instanceof Number))
                    continue;

                numValue = (Number)value;

                // update max
                if (numMax == null)
                    numMax = numValue;
                else if (NumberUtils.compare2(numValue, numMax) > 0)
                    numMax = numValue;
            }
        }

        return new Object[]{numMax};
    }
}
