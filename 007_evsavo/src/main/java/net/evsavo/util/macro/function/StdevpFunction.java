/*
 * Computes the population standard deviation of its arguments, using only the first value each
 * argument evaluates to. Each value becomes a double in a fixed-size array, then the code takes
 * the mean and returns the square root of the mean squared deviation. An error value from any
 * argument is returned at once instead.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Stdevp function.
 *
 */
public class StdevpFunction extends BaseFunction {

    public StdevpFunction() {
        super(1);
        name = "STDEVPA";
        syntax = "STDEVPA(number,...)";
        description = "Calculates standard deviation of group of numbers based on the entire population.";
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
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] stack, Locale locale) throws EquationException {
        // No arguments is a thrown error rather than a returned error value, so the division by
        // the array length below never sees zero.
        if (children.size() < 1)
            throw new EquationException("Missing parameter for STDEVP()", 1);

        EvsavoWrapper.getBooleanProperty("use.decimal");
        Double[] array = new Double[children.size()];
        for (int i = 0; i < children.size(); i++) {
            Token t = getChild(i);
            Object x = t.evaluateNonEmpty(topNode, stack, locale)[0];
            Object[] rtn = checkError(x);
            if (rtn != null)
                return rtn;
            if (x instanceof Number)
                array[i] = ((Number) x).doubleValue();
            else if (x instanceof String) {
                try {
                    array[i] = Double.parseDouble(x.toString().trim());
                } catch (Exception ex) {
                    array[i] = 0.0; // text that is not a number counts as 0
                }
            } else if (x instanceof Boolean) {
                if (((Boolean) x).booleanValue())
                    array[i] = 1.0;
                else
                    array[i] = 0.0;
            } else
                return new Object[]{"#VALUE!"};
        }

        double mean = 0;
        for (int i = 0; i < array.length; i++)
            mean += array[i];
        mean = mean / array.length;

        double stdeva = 0;
        for (int i = 0; i < array.length; i++)
            stdeva += Math.pow(array[i] - mean, 2);
        // Dividing by the count of all values makes this the population form: for 2, 4, 4, 4, 5,
        // 5, 7, 9 the mean is 5, squared deviations sum to 32, 32 / 8 is 4 and the result is 2.
        stdeva = stdeva / array.length;
        return new Object[]{Math.sqrt(stdeva)};
    }

}
