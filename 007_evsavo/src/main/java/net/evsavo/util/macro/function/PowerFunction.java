package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Implements the POWER function.
 */
public class PowerFunction extends BaseFunction {
    public PowerFunction() {
        super(1);
        name = "POWER";
        syntax = "POWER(number,power)";
        description = "Returns the result of a number raised to a power.";
        paramCount = 2;
        paramNames = new String[] {
                "Number", "Power"
        };
        paramDescriptions = new String[] {
            "is the base number, any real number.", "is the exponent, to which the base number is raised."
        };
        paramTypes =  new String[] {
            "number", "number"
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
        if (children.size() < 2)
            throw new EquationException("Missing parameter for POWER()", 1);

        // Both arguments are evaluated before any check, and only the first value of each is used.
        final Object[] result1 = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        final Object x = result1[0];
        final Object[] result2 = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        final Object y = result2[0];
        // Errors are checked before types, so an error value in either argument takes precedence
        // over "#VALUE!".
        Object[] rtn = checkErrors(x, y);
        if (rtn != null)
            return rtn;

        if ((x instanceof Number) && (y instanceof Number))
            return new Object[] { NumberUtils.power((Number) x, (Number) y) };
        return new Object[] {"#VALUE!"};
    }
}
