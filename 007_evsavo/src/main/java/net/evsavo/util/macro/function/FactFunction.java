package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Returns the factorial of a number. The factorial of a number is equal to 1*2*3*...* number.
 */
public class FactFunction extends BaseFunction {
    public FactFunction() {
        super(1);
        name = "Fact";
        syntax = "Fact(number)";
        description = "Returns the factorial of a number. The factorial of a number is equal to 1*2*3*...* number.";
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
            throw new EquationException("Missing parameter for Fact()", 1);
        }

        // Only the first value of the parameter is used.
        Object x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;

        if (!(x instanceof Number))
            return new Object[]{"#VALUE!"};

        // For a Double, longValue() truncates toward zero, so 3.7 is treated as 3 (result 6) and
        // -0.5 as 0 (result 1).
        long num = ((Number) x).longValue();
        if (num < 0)
            return new Object[]{"#NUM!"};
        // 0 and 1 both return 1 without entering the loop.
        if (num <= 1)
            return new Object[]{1L};

        Number fact = NumberUtils.normalize(1L);
        // The loop starts at 1, which leaves fact unchanged. For example, 5 gives 1*1*2*3*4*5 =
        // 120.
        for (int i = 1; i <= num; i++) {
            fact = NumberUtils.multiply2(fact, i);
        }
        return new Object[]{fact};
    }
}
