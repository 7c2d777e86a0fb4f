/*
 * Adds every numeric value produced by the arguments, where one argument may yield several values.
 * Empty operands are skipped, and each value passes through checkError, so the first error value
 * ends the sum and is returned. ParameterChecker.usableValue is applied next, and only Number
 * results are added to an Accumulator that starts at 0.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.Accumulator;

/**
 * Sum function.
 *
 */
public class SumFunction extends BaseFunction {

    public SumFunction() {
        super(1);
        name = "SUM";
        syntax = "SUM(number1,number2,...)";
        description = "Adds all the numbers in a range of values.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numbers to sum. Logical values and text are ignored, included if types as arguments"};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        Accumulator number = new Accumulator(0);
        for (int i = 0; i != children.size(); i++)
            if (!isEmptyOperand(children.get(i))) {
                Token token = children.get(i);
                Object[] values = token.evaluateNonEmpty(topNode, nodeStack, locale);
                for (int j = 0; j != values.length; j++) {
                    Object value = values[j];
                    Object[] rtn = checkError(value);
                    if (rtn != null)
                        return rtn;
                    // Conversion comes after the error check, so an error value is returned as
                    // found rather than being converted and then skipped or added.
                    value = ParameterChecker.usableValue(value);
                    if (value instanceof Number)
                        number.add((Number) value);
                }
            }

        return new Object[]{number.sum()};
    }

}
