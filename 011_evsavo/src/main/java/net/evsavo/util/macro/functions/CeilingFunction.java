/*
 * Rounds a number up, either to an integer or to a multiple of a second significance argument,
 * using NumberMath with the use.decimal report property choosing the arithmetic. computeValues
 * returns an error in the first argument unchanged and falls back to #VALUE! when an argument is
 * not a number.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

public class CeilingFunction extends BaseFunction
{
    /**
     * Construct a new function.
     */
    public CeilingFunction()
    {
        super(1);
        name = "CEILING";
        syntax = "CEILING(number,significance)";
        description = "Returns a number rounded up,away from zero to the nearest integer or to the nearest multiple of significance.";

        // parameters
        paramCount = 1;
        paramNames = new String[]{"Number", "Significance"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVariadic()
    {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        if (tokens.size() < 1)
            throw new EquationException("Missing parameter for " + "CEILING" + "()", 1);
        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;
        // With a significance the result is ceiling(x / y) * y. For example, x 7 and y 3 give 7/3
        // ≈ 2.33, which rounds up to 3; times 3 gives 9.
        if (tokens.size() > 1)
        {
            // The second argument is not passed through checkError, so any value there that is not
            // a Number ends in #VALUE!.
            Object y = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];
            if ((x instanceof Number) && (y instanceof Number))
            {
                Number ceiling = NumberMath.ceiling(NumberMath.divide((Number) x, (Number) y, properties.get("use.decimal").getBoolean()), properties.get("use.decimal").getBoolean());

                return new Object[] { NumberMath.multiply(ceiling, (Number) y, properties.get("use.decimal").getBoolean()) };
            }
        }
        else if (x instanceof Number)
            return new Object[] { NumberMath.ceiling((Number) x, properties.get("use.decimal").getBoolean()) };

        // Reached when either argument present is not a Number.
        return new Object[] { "#VALUE!" };
    }
}
