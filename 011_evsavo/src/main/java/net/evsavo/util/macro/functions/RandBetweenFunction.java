/*
 * Evaluates RANDBETWEEN. Both bounds are evaluated and errors from either are returned first.
 * Non-numeric bounds give "#VALUE!", and a Bottom above Top gives "#NUM!". Otherwise an integer
 * between the two bounds, inclusive, is drawn from one Random shared by every instance and passed
 * through NumberMath.normalize under use.decimal.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;
import java.util.Random;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns a random integer number between the numbers you specify.
 */
public class RandBetweenFunction extends BaseFunction {

    /**
     * Static, so every RANDBETWEEN evaluation draws from the same generator, created once when the
     * class is loaded.
     */
    private static final Random random = new Random();

    /**
     * Create a new function.
     */
    public RandBetweenFunction() {
        super(1);
        name = "RANDBETWEEN";
        syntax = "RANDBETWEEN(Bottom,Top)";
        description = "Returns a random integer number between the numbers you specify.";
        paramCount = 2;

        paramNames = new String[] {"Bottom", "Top"};
        paramDescriptions = new String[] {"is the smallest integer RANDBETWEEN will return.", "is the largest integer RANDBETWEEN will return."};
        paramTypes = new String[] {"number", "number"};

        category = "Math & Trig";
    }

    /**
     * variadic functions can take any number of arguments.
     * @return true if it is variadic.
     */
    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        if (tokens.size() < 2)
            throw new EquationException("Missing parameter for RandBetween()", 1);
        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
        Object y = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];
        Object[] rtn = this.firstError(x, y);
        if (rtn != null)
            return rtn;
        if ((!(x instanceof Number)) || (!(y instanceof Number)))
            return new Object[] {"#VALUE!"};

        // intValue cuts fractional bounds toward zero, so bounds 1.9 and 5.7 act as 1 and 5.
        int max = ((Number) y).intValue();
        int min = ((Number) x).intValue();
        // The +1 makes Top inclusive: bounds 3 and 7 give range 5. Equal bounds give range 1 and
        // so always return that one value.
        int range = max - min + 1;
        // Bottom greater than Top gives "#NUM!".
        if (range <= 0)
            return new Object[] {"#NUM!"};
        // nextInt(range) yields 0 to range-1, and adding min shifts it onto the bounds: with range
        // 5 and min 3 the result is 3 through 7.
        return new Object[] {NumberMath.normalize(random.nextInt(range) + min, (properties.get("use.decimal").getBoolean()))};
    }
}
