/*
 * Computes the sample standard deviation of the first value of each argument, using only Number
 * values. Text and boolean values are skipped and do not count toward n. The first error value is
 * returned unchanged, and any other type gives #VALUE!. The numbers are packed at the front of an
 * array, averaged, and their squared deviations are divided by n - 1.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Implements the STDEVS function in Excel
 */
public class SampleStdev extends MacroFunction {

    public SampleStdev()
    {
        super(1);
        name = "STDEVS";
        syntax = "STDEVS(number,...)";
        description = "Calculates standard deviation of group of numbers based on the entire population.";
        paramCount2 = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is number, any real number."};
        paramTypes = new String[]{"number"};

        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile()
    {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parentNodes, Locale locale) throws EquationException
    {
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for STDEVS()", 1);
        boolean useDecimal = EvsavoWrapper.getBooleanProperty("use.decimal");

        // Sized for every argument but filled from the front through tValues, so the numbers
        // always sit in the first values.length - skipCells slots and the unused slots stay null
        // at the end.
        Double[] values = new Double[arguments.size()];
        int skipCells = 0;
        int tValues = 0;
        for (int i = 0; i < arguments.size(); i++)
        {
            Expression expr = getArgument(i);
            // Only the first element of each argument's result array is read.
            Object result = expr.evaluate(currentNode, parentNodes, locale)[0];
                Object[] errCode = checkError(result);
                if (errCode != null)
                    return errCode;
                if (result instanceof Number)
                values[tValues++] =  ((Number)result).doubleValue();
            else if ((result instanceof String) || (result instanceof Boolean))
            {
                // Skipped text or booleans leave one empty slot each at the end, and the loops
                // below stop before those slots.
                skipCells += 1;
                }
            else
            {
                    // Any other type, such as a Date, ends the call with #VALUE!.
                    return new Object[]{"#VALUE!"};
            }
        }

        double average = 0;
        for (int i = 0; i < values.length - skipCells; i++)
            average += values[i];
        // If every argument was skipped, n is 0 and 0.0 / 0 gives NaN.
        average = average / (values.length - skipCells);

        double sumsq = 0;
        for (int i = 0; i < values.length - skipCells; i++)
            sumsq += Math.pow(values[i] - average, 2);
        // For 2, 4, 4, 4, 5, 5, 7, 9 the squared deviations sum to 32, so the variance is 32 / 7
        // and the result is about 2.138. With a single number both the sum and the divisor are 0,
        // giving NaN.
        double varience = sumsq / ((values.length - skipCells)- 1);
        return new Object[]{Double.valueOf(Math.sqrt(varience))};
    }
}
