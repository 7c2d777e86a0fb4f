/*
 * Computes the arithmetic mean of the numeric values produced by the argument tokens.
 * computeValues evaluates each token in order and returns the first error value that checkError
 * reports. It adds each Number to an Accumulator and counts it in the count field. It then divides
 * the sum by that count through NumberMath, with the use.decimal report property choosing the
 * arithmetic.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.Accumulator;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

public class AverageFunction extends BaseFunction
{
    /**
     * The count of numbers averaged.
     */
    private int count = 0;

    public AverageFunction()
    {
        super(1);
        name        = "AVERAGE";
        syntax      = "AVERAGE(number1,number2,...)";
        description = "Returns the average (arithmetic mean) of its arguments, which can be numbers of names, arrays, or references that contain numbers.";

        // parameters
        paramCount        = -255;
        paramNames        = new String[] {"Number"};
        paramDescriptions = new String[] {"number1,number2,... are 1 to 255 numeric arguments for which you want the average."};
        paramTypes        = new String[] {"number"};
        category          = "Statistical";
    }

    @Override
    public boolean isVariadic()
    {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        // count is an instance field, so it is reset before each evaluation; without this a second
        // evaluation would keep adding to the previous count.
        count = 0;
        Accumulator average = new Accumulator(0);
        for (int index = 0; index < tokens.size(); index++)
        {
            Token tok = tokens.get(index);
            // Empty argument tokens are skipped rather than treated as zero, so they do not lower
            // the mean.
            if (tok instanceof EmptyToken)
                continue;
            Object[] values = tok.evaluate(topNode, nodeStack, locale, properties);
            for (int valueIndex = 0; valueIndex < values.length; valueIndex++)
            {
                Object value = values[valueIndex];
                // An error value anywhere ends the average, and that error is returned as the
                // result.
                Object[] rtn = checkError(value);
                if (rtn != null)
                    return rtn;
                // Text, booleans and nulls are ignored. For example, values 2, "x" and 4 give sum
                // 6 and count 2, so the mean is 3.
                if (value instanceof Number)
                {
                    average.add((Number) value);
                    count++;
                }
            }
        }

        // With no numeric values the result is the #DIV/0! error text, so the division is never
        // attempted with a zero count.
        if (count == 0)
            return new Object[] { "#DIV/0!" };
        return new Object[] { NumberMath.divide(average.sum(), Integer.valueOf(count), properties.get("use.decimal").getBoolean()) };
    }
}
