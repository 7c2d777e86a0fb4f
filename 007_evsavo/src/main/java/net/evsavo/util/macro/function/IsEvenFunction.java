package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the ISEVEN function.
 */
public class IsEvenFunction extends BaseFunction {
    public IsEvenFunction() {
        super(1);
        name = "ISEVEN";
        syntax = "ISEVEN(number)";
        description = "Returns TRUE if number is even, or FALSE if number is even.";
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
            throw new EquationException("Missing parameter for ISEVEN()", 1);

        final Object[] result = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        final Object x = result[0];

        // An error value in the argument is returned unchanged, before any type test.
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;

        if (x instanceof Number) {
            // The fraction is truncated toward zero before the parity test, so 3.9 tests as 3
            // (FALSE) and -2.5 as -2 (TRUE).
            final Number n = ((Number) x).longValue();
            // Java's % keeps the dividend's sign (-3 % 2 is -1), so comparing with 0 still handles
            // negatives.
            return new Object[] { (n.longValue() % 2) == 0 };
        }
        // Text and other non-numbers give "#VALUE!".
        return new Object[] {"#VALUE!"};
    }
}
