/*
 * Turns a numeric code from 0 to 255 into a single char value. computeValues evaluates the first
 * token and passes through any error value. It returns #NUM! for codes out of range and #VALUE!
 * for any value that is not a Long.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class CharFunction extends BaseFunction
{
    /**
     * Construct a new function.
     */
    public CharFunction()
    {
        super(1);
        name = "CHAR";
        syntax = "CHAR(num)";
        description = "Returns the character specified by a number.";

        // parameters
        paramCount = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number between 1 & 255"};
        paramTypes = new String[]{"number"};
        category = "Text";
    }

    @Override
    public boolean isVariadic()
    {
        return false;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        if (tokens.size() < 1)
            throw new EquationException("Missing parameter for " + name + "()", 1);
        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;
        // Only Long values pass this test; other Number types, such as a BigDecimal, fall through
        // to #VALUE!.
        if (x instanceof Long)
        {
            int m = ((Number) x).intValue();
            if (m >= 0 && m <= 255)
                return new Object[] { (char) m };
            return new Object[] { "#NUM!" };
        }

        return new Object[] { "#VALUE!" };
    }
}
