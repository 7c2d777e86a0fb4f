/*
 * Collects the numbers from arguments that are not RangeNode instances and returns their median.
 * An argument may yield several values, and every Number among them is collected. The first error
 * value ends the work and is returned. The numbers are sorted, and the middle one is picked, or
 * the two middle ones are averaged.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * Implements the Median function in Excel
 */
public class Median extends MacroFunction {

    /**
     * Kept on the instance rather than as a local, so after a call it still holds that call's
     * number count. It always equals the list size.
     */
    private int count = 0;

    public Median()
    {
        super(1);
        name = "MEDIAN";
        syntax = "MEDIAN(number1,number2,...)";
        description = "Returns the median of the given numbers. The median is the number in the middle of a set of numbers.";
        paramCount2 = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numeric arguments for which you want the median."};
        paramTypes = new String[]{"number"};

        category = "Statistical";
    }

    @Override
    public boolean isVolatile()
    {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parentNodes, Locale locale) throws EquationException
    {
        // The reset is needed because the field keeps its value from the previous call.
        count = 0;
        ArrayList list = new ArrayList();
        for (int i = 0; i < arguments.size(); i++)
        {
            Expression expr = (Expression) arguments.get(i);
            // range arguments are skipped
            if (!(expr instanceof RangeNode))
            {
                Object[] results = expr.evaluate(currentNode, parentNodes, locale);
                for (int j = 0; j < results.length; j++)
                {
                    Object result = results[j];
                    // The first error ends the call, even if numbers were already collected.
                    Object[] errCode = checkError(result);
                    if (errCode != null)
                        return errCode;
                    if (result instanceof Number)
                    {
                        list.add(result);
                        count += 1;
                    }
                }
            }
        }
        // With no numbers the result is the value 0, not an error value.
        if(count == 0) return new Object[]{0};

        // Sorting with NumberComparator lets the middle values be picked by index.
        Collections.sort(list, new NumberUtil.NumberComparator());
        Number median;
        // For a count of 3 the index is 1, and for a count of 4 it is 2, the upper of the two
        // middle positions.
        int medianLocation = count / 2;
        if ((count % 2) != 0)
        {
            // Odd case: sorted [1, 3, 9] has count 3, and index 1 gives 3, which is then passed
            // through normalize.
            Number number = (Number)list.get(medianLocation);
            median = NumberUtil.normalize(number);
        }
        else
        {
            // Even case: sorted [1, 3, 5, 9] has count 4, so indexes 2 and 1 give 5 and 3, which
            // are summed by add3 and halved by divide3 to give 4.
            Number number1 = (Number)list.get(medianLocation);
            Number number2 = (Number)list.get((count / 2) - 1);
            median = NumberUtil.divide3(NumberUtil.add3(number1,number2),Integer.valueOf(2));            
        }

        return new Object[] {median};
    }
}
