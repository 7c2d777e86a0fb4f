/*
 * Computes the population standard deviation of the first value of each argument. Each value
 * becomes a double: numbers directly, text by parsing with 0.0 when parsing fails, and booleans as
 * 1.0 or 0.0. Every argument counts toward n. The first error value is returned unchanged, and any
 * other type gives #VALUE!. The mean, then the squared deviations, are summed over the array, and
 * their average is square-rooted.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;

/**
 * Implements the STDEVPA function in Excel
 */
public class PopulationStdev extends MacroFunction {

    public PopulationStdev()
    {
        super(1);
        name = "STDEVPA";
        syntax = "STDEVPA(number,...)";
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
        // Zero arguments throw, so the divisions by values.length below never see zero.
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for STDEVP()", 1);
        boolean useDecimal = EvsavoWrapper.getBooleanProperty("use.decimal");

        // One slot per argument, so each argument adds exactly one value, its first element, even
        // when it yields several.
        Double[] values = new Double[arguments.size()];
        for (int i = 0; i < arguments.size(); i++)
        {
            Expression expr = getArgument(i);
            Object result = expr.evaluate(currentNode, parentNodes, locale)[0];
                Object[] errCode = checkError(result);
                if (errCode != null)
                    return errCode;
            if (result instanceof Number)
                values[i] = ((Number)result).doubleValue();
            else if (result instanceof String)
            {
                try
                {
                        // Text that parses as a double counts as that number once surrounding
                        // spaces are trimmed: " 3.5 " counts as 3.5.
                        values[i] = Double.parseDouble(result.toString().trim());
                }
                catch (Exception e)
                {
                        // Text that does not parse still adds a 0.0 and raises n, which pulls the
                        // mean toward zero.
                        values[i] = 0.0;
                }
            }
            else if (result instanceof Boolean)
                {
                // TRUE counts as 1.0 and FALSE as 0.0.
                if ((Boolean)result)
                    values[i] = 1.0;
                else
                    values[i] = 0.0;
                }
            else
            {
                    // Any other type, such as a Date, ends the call with #VALUE!.
                    return new Object[]{"#VALUE!"};
            }
        }

        double average = 0;
        for (int i = 0; i < values.length; i++)
            average += values[i];
        average = average / values.length;

        double sumsq = 0;
        for (int i = 0; i < values.length; i++)
            sumsq += Math.pow(values[i] - average, 2);
        // The divisor is n, not n - 1: for 2, 4, 4, 4, 5, 5, 7, 9 the mean is 5 and the squared
        // deviations sum to 32, so the variance is 4 and the result is 2.0.
        double varience = sumsq / values.length;
        return new Object[]{Double.valueOf(Math.sqrt(varience))};
    }
}
