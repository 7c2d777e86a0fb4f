/*
 * Implements the STDEV formula function, the sample standard deviation over one numeric value per
 * argument. evaluate checks each argument's first value for errors and requires it to be a Number.
 * It then computes the mean and the summed squared deviations in double arithmetic. Finally it
 * divides by n - 1 and takes the square root.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Calculates standard deviation based on a sample. Any non-numeric value yields #VALUE!.
 */
public class StdevFunction extends BaseFunction {
    public StdevFunction() {
        super(1);
        name = "STDEV";
        syntax = "STDEV(number,...)";
        description = "Returns the standard deviation of group of numbers.";
        paramCount = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is number, any real number."};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() < 1)
            throw new EquationException("Missing parameter for STDEVA()", 1);
        EvsavoWrapper.getBooleanProperty("use.decimal");
        Object             x;

        // Holds only Numbers, because any other value returns #VALUE! before the array is read.
        // Only element 0 of each argument's result is used.
        Object[]           array = new Object[children.size()];
        for (int i = 0; i < children.size(); i++) {
            x = getChild(i).evaluateNonEmpty(topNode, nodeStack, locale)[0];
            Object[]           rtn;
            // Arguments are checked in order, and the first error or non-number found decides the
            // result.
            if ((rtn = checkError(x)) != null)
                return rtn;

            if (x instanceof Number)
                array[i] = x;
            else {
                // Text, Booleans and any other non-Number give #VALUE!, unlike STDEVA, which
                // converts them.
                return new Object[]{"#VALUE!"};
            }
        }

        double mean = 0;
        for (int i = 0; i < array.length; i++)
            mean += ((Number)array[i]).doubleValue();
        // The mean is the plain average of the doubles. With one argument it equals that argument,
        // so the deviation sum is zero before the n - 1 check.
        mean /= array.length;

        double stdeva = 0;
        for (int i = 0; i < array.length; i++)
            stdeva += Math.pow((((Number)array[i]).doubleValue() - mean), 2);

        // Divides by n - 1. Example: 2, 4, 6 have mean 4 and squared deviations 4 + 0 + 4 = 8, so
        // 8 / 2 = 4 and the result is 2. With one argument the result is #DIV/0!.
        if (array.length < 2)
            return new Object[]{"#DIV/0!"};
        stdeva /= array.length - 1;
        return new Object[]{Math.sqrt(stdeva)};
    }

}
