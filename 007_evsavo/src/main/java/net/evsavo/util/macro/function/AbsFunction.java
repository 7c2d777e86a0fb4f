package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Implements the ABS function.
 */
public class AbsFunction extends BaseFunction {
    public AbsFunction() {
        super(1);
        name = "ABS";
        syntax = "ABS(number)";
        description = "Returns the absolute value of a number, a number without a sign.";
        paramCount = 1;
        paramNames = new String[] {
                "Number"
        };
        paramDescriptions = new String[] {
            "is the real number for which you want the absolute value"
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
        if (children.size() == 0)
            throw new EquationException("Missing parameter for ABS()", 1);

        // Only the first value is used when the argument evaluates to several.
        final Object[] result = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        final Object x = result[0];

        // An error value in the argument is returned unchanged, ahead of the type test.
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;

        if (x instanceof Number)
            return new Object[] { NumberUtils.abs2((Number) x) };
        // Text and other non-numbers give "#VALUE!".
        return new Object[] {"#VALUE!"};
    }
}
