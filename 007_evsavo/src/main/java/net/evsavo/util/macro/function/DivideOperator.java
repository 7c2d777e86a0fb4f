package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * <p/>
 * Divides first number by second (number); same formatting as used in MS Excel.
 */
public class DivideOperator extends ParameterChecker {

    public DivideOperator() {
        super(2);
    }

    /**
     * Evaluate the function and return the result.
     *
     * @param topNode   the node in the data source we are currently "pointing" to at the top-most level (-1).
     * @param nodeStack the node in the data source we are currently "pointing" to, for each level.
     * @param locale    the local for the translated text.
     * @return the value. A Object[] is returned as some return sets (i.e. for a database).
     * @throws EquationException
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // When params.errors is set, those error values are returned as the result and no division
        // is attempted.
        ParameterChecker.Arguments params = checkArguments(topNode, nodeStack, locale, 1);
        if (params.errors != null)
            return params.errors;

        // figure out the size.
        int xNumArgs, yNumArgs;
        Number[] argsAdded;
        xNumArgs = params.values[0].size();
        yNumArgs = params.values[1].size();
        // The result is as long as the longer list, and the shorter list's last value is reused.
        // For example, x = {6, 9, 12} and y = {3} gives {2, 3, 4}.
        argsAdded = new Number[Math.max(xNumArgs, yNumArgs)];

        for (int index = 0; index < argsAdded.length; index++) {
            Number y = (Number) params.values[1].get(Math.min(index, yNumArgs - 1));
            // One zero divisor anywhere makes the whole result a single "#DIV/0!", not a partial
            // array.
            if (y.doubleValue() == 0)
                return new Object[]{"#DIV/0!"};
            argsAdded[index] = NumberUtils.divide3((Number) params.values[0].get(Math.min(index, xNumArgs - 1)), y);
        }
        return argsAdded;
    }

    @Override
    public String toString() {
        return "/";
    }
}
