package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Returns number rounded up to the nearest even integer.
 */
public class EvenFunction extends BaseFunction {
    public EvenFunction() {
        super(1);
        name = "EVEN";
        syntax = "EVEN(number)";
        description = "Returns number rounded up to the nearest even integer.";
        paramCount = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number"};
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
        if (children.size() < 1) {
            throw new EquationException("Missing parameter for EVEN()", 1);
        }

        // Only the first value of the parameter is used.
        Object x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;

        // Any value that is not a Number gives "#VALUE!", including text such as "3".
        if (!(x instanceof Number))
            return new Object[]{"#VALUE!"};

        // round away from zero, then move odd results one further away from zero.
        Double num = ((Number) x).doubleValue();
        Number numEvened;
        // For example, 1.5 -> 2 stays 2, 2.1 -> 3 -> 4, -2.1 -> -3 -> -4, and 0 stays 0.
        if (num >= 0)
            numEvened = NumberUtils.ceil(num);
        else
            numEvened = NumberUtils.floor(num);
        // numEvened already holds a whole number, so longValue() does not drop a fraction here.
        if (numEvened.longValue() % 2 != 0) {
            // The sign decides the direction, so the step always moves away from zero: 3 -> 4 and
            // -3 -> -4.
            if (numEvened.longValue() >= 0)
                numEvened = NumberUtils.add2(numEvened, 1);
            else
                numEvened = NumberUtils.subtract2(numEvened, 1);

        }
        return new Object[]{numEvened};
    }
}
