/*
 * CEILING rounds a number up with NumberUtils.ceil. With a second argument, it rounds up to a
 * multiple of that significance by dividing, rounding and multiplying back. An error in the first
 * argument is returned as is. Any non-numeric operand gives #VALUE!.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Returns a number rounded up away from zero to the nearest integer or to the nearest multiple of significance.
 */
public class Ceiling extends BaseFunction {
    public Ceiling() {
        super(1);
        name = "CEILING";
        syntax = "CEILING(number,significance)";
        description = "Returns a number rounded up," +
                "away from zero to the nearest integer or to the nearest multiple of significance.";
        paramCount = 1;
        paramNames = new String[]{"Number", "Significance"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConstant() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() < 1)
            throw new EquationException("Missing parameter for CEILING()", 1);

        // evaluate parameters - check all for errors
        Object x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;

        // For example, CEILING(7, 5) computes 7/5 = 1.4, rounds it up to 2, and multiplies back to
        // get 10.
        if (children.size() > 1) {
            Object y = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0];
            if ((x instanceof Number) && (y instanceof Number)) {
                Number ceiling = NumberUtils.ceil(NumberUtils.divide3((Number) x, (Number) y));
                return new Object[]{NumberUtils.multiply2(ceiling, (Number) y)};
            }
        }else {
            // With a single argument, x itself is rounded up.
            if ((x instanceof Number))
                return new Object[]{NumberUtils.ceil((Number) x)};
        }
        // The significance is not checked for errors on its own, so an error value there, like any
        // non-number, ends up as #VALUE!.
        return new Object[]{"#VALUE!"};
    }
}
