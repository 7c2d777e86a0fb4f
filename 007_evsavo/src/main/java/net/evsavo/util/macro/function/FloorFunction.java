package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Rounds numbers down to the nearest integer or to the nearest multiple of the supplied number.
 * </p>
 * Examples	=FLOOR(A2, 10)	Rounds down to nearest multiple of 10 (i.e. 12 -> 10)	A2 10
 * Returns nearest 10 hundredths (i.e. 2.42 -> 2.40)	A2 0.1
 */
public class FloorFunction extends BaseFunction {
    public FloorFunction() {
        super(1);
        name = "FLOOR";
        syntax = "FLOOR(number,number)";
        description = "Returns a number rounded down to the nearest integer or to the nearest multiple of significance.";
        paramCount = 2;
        paramNames = new String[]{"Number", "Number"};
        paramDescriptions = new String[]{"is the number, any real number.", "is the number of significance."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    /**
     * Is the isVariable the same for every subclass type? If so, then we should cache that data. Note that the database
     * value variables will be ignored.
     * <p/>
     * If false then no child can return isVariable as true, and we can cache the value returned from evaluate.
     */
    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Evaluate the function and return the result.
     *
     * @param topNode   the node in the data source we are currently "pointing" to at the top-most level (-1).
     * @param nodeStack the node in the data source we are currently "pointing" to, for each level.
     * @param locale    the local for the translated text.
     * @return the value. A Object[] is returned as some return sets (i.e. for a database).
     * @throws EquationException
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        Object x, y;
        if (children.size() < 1) {
            throw new EquationException("Missing parameter for FLOOR()", 1);
        }

        // Only the first value is used. An error in the number is returned before the significance
        // is evaluated.
        x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;

        // Significance is optional; without it, the plain floor of the number is returned.
        if (children.size() > 1) {
            y = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0];
            rtn = checkError(y);
            if (rtn != null)
                return rtn;
            if (!(x instanceof Number) || !(y instanceof Number))
                return new Object[]{"#VALUE!"};

            // All numbers; if they differ in sign, return a #NUM! error value.
            int neg = 0;
            if (((Number) x).doubleValue() < 0)
                neg++;
            if (((Number) y).doubleValue() < 0)
                neg++;
            // neg is 1 only when exactly one value is negative. FLOOR(-7, 2) gives "#NUM!", while
            // FLOOR(-7, -2) gives floor(3.5) * -2 = -6.
            if (neg == 1)
                return new Object[]{"#NUM!"};

            if ((x instanceof Number) && (y instanceof Number)) {
                // Divide, floor, then multiply back. For example, FLOOR(12, 10) is floor(1.2) * 10
                // = 10, and FLOOR(2.42, 0.1) is floor(24.2) * 0.1 = 2.4.
                Number ceiling = NumberUtils.floor(NumberUtils.divide3((Number) x, (Number) y));
                return new Object[]{NumberUtils.multiply2(ceiling, (Number) y)};
            }

            return new Object[]{"#VALUE!"};
        }

        if (!(x instanceof Number))
            return new Object[]{"#VALUE!"};
        return new Object[]{NumberUtils.floor((Number) x)};
    }
}
