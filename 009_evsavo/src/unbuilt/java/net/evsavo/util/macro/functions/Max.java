/*
 * Scans every value of every argument that is not missing and returns the largest Number. Each
 * argument's result array can hold several values, and all of them are checked. The first error
 * value ends the scan and becomes the result. Values that are not numbers are skipped, and if no
 * number is found the result holds null.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * Implements the Max function in Excel
 */
public class Max extends MacroFunction {

    public Max()
    {
        super(1);
        name = "MAX";
        syntax = "MAX(number1,number2,...)";
        description = "Returns the largest value in a set of values. Ignores logical values and text.";
        paramCount2 = -255;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"number1,number2,... are 1 to 255 numbers for which you want the maximum."};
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
        // Stays null until the first Number appears, and that number becomes the starting maximum.
        Number max = null;
        for (int i = 0; i < arguments.size(); i++)
        {
            Expression expr = (Expression) arguments.get(i);
            // Arguments flagged by isMissingArgument are skipped without being evaluated.
            if(isMissingArgument(expr)) 
            {
            	continue;
            }
            Object[] results = expr.evaluate(currentNode, parentNodes, locale);
            for (int j = 0; j < results.length; j++)
            {
                Object result = results[j];
                // An error returns at once, even if larger numbers were already found or come
                // later.
                Object[] errCode = checkError(result);
                if (errCode != null)
                    return errCode;
                if (result instanceof Number)
                {
                     Number num = (Number)result;
                    if (max == null)
                        max = num;
                    else if (NumberUtil.compare2(num ,max)> 0)
                        max = num;
                }
            }
        }
        // For input with no numbers, such as only text, the array holds a single null.
        return new Object[]{max};
    }
}
