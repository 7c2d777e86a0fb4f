/*
 * Implements the STDEVA formula function, the sample standard deviation over one value per
 * argument. evaluate converts the first value of each argument to a double. It then computes the
 * mean and the sum of squared deviations, and returns the square root of that sum divided by n -
 * 1.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Calculates standard deviation based on a sample. Includes text values and logicals.
 */
public class StdevAFunction extends BaseFunction {
    public StdevAFunction() {
        super(1);
        name = "STDEVA";
        syntax = "STDEVA(number,...)";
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
        // One slot per argument. Only element 0 of each argument's result is used, so an argument
        // with several values still contributes one number.
        Double[] array = new Double[children.size()];
        for (int i = 0; i < children.size(); i++) {
            Object x = getChild(i).evaluateNonEmpty(topNode, nodeStack, locale)[0];
            Object[]           rtn;
            if ((rtn = checkError(x)) != null)
                return rtn;

            if (x instanceof Number)
                array[i] = ((Number)x).doubleValue();
            else if (x instanceof String) {
                try {
                    array[i] = Double.parseDouble(x.toString().trim());
                }
                catch (Exception e) {
                    array[i] = (double) 0;
                }
            }
            else if (x instanceof Boolean) {
                if (((Boolean)x).booleanValue())
                    array[i] = (double) 1;
                else
                    array[i] = (double) 0;
            }
            else {
                // Any value that is not a Number, String or Boolean stops evaluation with #VALUE!.
                return new Object[]{"#VALUE!"};
            }
        }

        double mean = 0;
        for (int i = 0; i < array.length; i++)
            mean += array[i];
        mean /= array.length;

        double stdeva = 0;
        for (int i = 0; i < array.length; i++)
            stdeva += Math.pow((array[i] - mean), 2);

        // For example TRUE, "3" and 5 become 1, 3 and 5: the mean is 3, the squared deviations are
        // 4 + 0 + 4 = 8, 8 / 2 = 4, and the result is 2.
        stdeva /= array.length - 1;
        return new Object[]{Math.sqrt(stdeva)};
    }
}
