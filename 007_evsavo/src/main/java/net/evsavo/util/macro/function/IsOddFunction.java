package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the ISODD function.
 */
public class IsOddFunction extends BaseFunction {
    public IsOddFunction() {
        super(1);
        name = "ISODD";
        syntax = "ISODD(number)";
        description = "Returns TRUE if number is odd, or FALSE if number is even.";
        paramCount = 1;
        paramNames = new String[] {
                "Number"
        };
        paramDescriptions = new String[] {
            "is the number, any real number."
        };
        paramTypes =  new String[] {
            "number"
        };
        category = "Math & Trig";
    }

    /**
     * Returns true if this object is a constant, false if the results will vary depending on the database.
     *
     * @return true if this object is a constant, false if the results will vary depending on the database.
     */
    @Override
    public boolean isConstant()  {
        return true;
    }

    /**
     * Evaluates the operator and returns the result(s).
     *
     * @param topNode   The top node in the hierarchical node list (e.g., the database node).
     * @param nodeStack The stack of current nodes in the hierarchical node list.
     * @param locale    The locale to use.
     * @return The calculated value(s).
     */
    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, final Locale locale) throws EquationException {
        if (children.size() < 1)
            throw new EquationException("Missing parameter for ISODD()", 1);

        final Object[] result = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        final Object x = result[0];

        // An error value in the argument is returned unchanged, before any type test.
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;

        if (x instanceof Number) {
            // The fraction is truncated toward zero first, so 2.7 tests as 2 (FALSE) and -3.2 as
            // -3 (TRUE).
            final Number n = ((Number) x).longValue();
            // The test is != 0 rather than == 1 because Java's % gives -1 for negative odd
            // numbers, e.g. -3 % 2 == -1.
            return new Object[] { (n.longValue() % 2) != 0 };
        }
        return new Object[] {"#VALUE!"};
    }
}
