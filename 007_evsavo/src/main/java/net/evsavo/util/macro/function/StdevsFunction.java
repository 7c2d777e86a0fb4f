/*
 * Computes the sample standard deviation of the numeric arguments, using the first value each
 * argument evaluates to. Numbers are packed at the front of the array while text and booleans are
 * only counted, so the first n slots hold every number. The mean then divides by n and the sum of
 * squared deviations by n - 1.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Stdevs function.
 *
 */
public class StdevsFunction extends BaseFunction {

    public StdevsFunction() {
        super(1);
        name = "STDEVS";
        syntax = "STDEVS(number,...)";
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
        if (children.size() < 1)
            throw new EquationException("Missing parameter for STDEVS()", 1);

        EvsavoWrapper.getBooleanProperty("use.decimal");
        Double[] array = new Double[children.size()];
        // nIgnored counts skipped arguments and index is the next free slot; after each argument
        // their sum equals the number of arguments handled so far.
        int nIgnored = 0;
        int index = 0;
        for (int i = 0; i < children.size(); i++) {
            Token t = getChild(i);
            Object x = t.evaluateNonEmpty(topNode, stack, locale)[0];
            Object[] rtn = checkError(x);
            if (rtn != null)
                return rtn;
            if (x instanceof Number)
                array[index++] = ((Number) x).doubleValue();
            else if (x instanceof String || x instanceof Boolean) {
                nIgnored++;
                // do nothing - text&boolean are ignored
            } else
                return new Object[]{"#VALUE!"};
        }

        double mean = 0;
        int n = array.length - nIgnored;
        for (int i = 0; i < n; i++)
            mean += array[i];
        mean = mean / n;

        double stdeva = 0;
        for (int i = 0; i < n; i++)
            stdeva += Math.pow(array[i] - mean, 2);
        // For 2, 4, 4, 4, 5, 5, 7, 9 the squared deviations sum to 32, 32 / 7 is about 4.571 and
        // the result about 2.138; with a single number the division is 0 / 0 and the result is
        // NaN.
        stdeva = stdeva / (n - 1);
        return new Object[]{Math.sqrt(stdeva)};
    }

}
