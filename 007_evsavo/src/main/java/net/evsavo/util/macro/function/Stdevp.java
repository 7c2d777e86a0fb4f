/*
 * Computes the population standard deviation over the first value of each argument. Text and
 * boolean arguments are skipped, and any other non-numeric value yields "#VALUE!". The sum of
 * squared deviations is divided by the count of numbers rather than that count minus one.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Implementation for the STDEVP function.
 */
public class Stdevp extends BaseFunction {
    /**
     * Constructor. Sets the number of children up.
     */
    public Stdevp() {
        super(1);

        name = "STDEVP";
        syntax = "STDEVP(number,...)";
        description = "Calculates standard deviation of group of numbers based on the entire population.";

        paramCount = -255;
        paramNames = new String[] {"Number"};
        paramDescriptions = new String[] {"is number, any real number."};
        paramTypes = new String[] {"number"};
        category = "Math & Trig";
    }


    /**
     * @see net.evsavo.util.macro.function.Token#isConstant()
     */
    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Performs the STDEVP function.
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode nodeStack[], Locale locale) throws EquationException {
        if (children.size() < 1)
            throw new EquationException("Missing parameter for STDEVP()", 1);

        final boolean isDecimal = EvsavoWrapper.getBooleanProperty("use.decimal");

        Double[] array = new Double[children.size()];

        int nIgnored = 0;
        int index = 0;
        for (int i=0; i<children.size(); i++) {
            Object x = (getChild(i).evaluateNonEmpty(topNode, nodeStack, locale))[0];

            Object rtn[] = checkError(x);
            if (rtn != null)
                return rtn;

            if (x instanceof Number) {
                // Numbers are packed at the front of the array, so after the loop the first n
                // slots hold every numeric argument and the rest stay null.
                array[index++] = ((Number)x).doubleValue();
            } else if (x instanceof String || x instanceof Boolean) {
                // ignore
                nIgnored++;
            } else {
                return new Object[] { "#VALUE!" };
            }
        }

        // calc the mean
        double mean = 0;
        // Each child either adds a number or increments nIgnored, so n equals index here; if every
        // argument was ignored, n is 0 and the mean becomes NaN.
        final int n = array.length - nIgnored;
        for (int i=0; i<n; i++)
            mean += array[i];
        mean /= n;

        // calc the std dev
        double stdeva = 0;
        for (int i=0; i<n; i++)
            stdeva += Math.pow((array[i] - mean), 2);
        // Population variance: for 2,4,4,4,5,5,7,9 the mean is 5, the squared deviations sum to
        // 32, 32/8 = 4, and the square root gives 2.
        stdeva /= n;
        stdeva = Math.sqrt(stdeva);

        return new Object[] {stdeva};
    }



}
