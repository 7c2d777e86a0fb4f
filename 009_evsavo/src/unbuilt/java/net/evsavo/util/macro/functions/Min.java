/*
 * Scans every value of every argument that is not missing and returns the smallest Number. Each
 * argument's result array can hold several values, and all of them are checked. The first error
 * value ends the scan and is returned. Values that are not numbers are skipped, and if no number
 * is found the result holds null.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * Implements the Min function in Excel
 */
public class Min extends MacroFunction {

    public Min()
    {
        super(1);
        name = "MIN";
        syntax = "MIN(number1,number2,...)";
        description = "Returns the smallest value in a set of values. Ignores logical values and text.";
        paramCount2 = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are the numbers for which you want the minimum."};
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
        // Stays null until the first Number appears, and that number becomes the starting minimum.
        Number min = null;
        for (int i = 0; i < arguments.size(); i++)
        {
            Expression expr = (Expression) arguments.get(i);
            // Arguments flagged by isMissingArgument are skipped without being evaluated.
            if(isMissingArgument(expr)) continue;
            Object[] results = expr.evaluate(currentNode, parentNodes, locale);
            for (int j = 0; j < results.length; j++)
            {
                Object result = results[j];
                // An error returns at once, even if smaller numbers were already found.
                Object[] errCode = checkError(result);
                if (errCode != null)
                    return errCode;
                if (result instanceof Number)
                {
                    Number num = (Number)result;
                    if (min == null)
                        min = num;
                    else if (NumberUtil.compare2(num,min) < 0)
                        min = num;
                }
            }
        }
        // For input with no numbers, such as only text or booleans, the array holds a single null.
        return new Object[]{min};
    }
}
