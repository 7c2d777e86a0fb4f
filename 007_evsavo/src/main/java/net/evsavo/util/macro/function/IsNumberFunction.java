package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the ISNUMBER function.
 */
public class IsNumberFunction extends BaseFunction {
    public IsNumberFunction() {
        super(1);
        name = "ISNUMBER";
        syntax = "ISNUMBER(ANY)";
        description = "Returns the logical value TRUE if value is a number; otherwise, it returns FALSE.";
        paramCount = 1;
        paramNames = new String[] {
                "Number"
        };
        paramDescriptions = new String[] {
            "is a value number or string."
        };
        paramTypes =  new String[] {
            "number"
        };
        category = "Logical";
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
            throw new EquationException("Missing parameter for ISNUMBER()", 1);

        final Object[] result = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // Only the first value is examined when the argument evaluates to several.
        final Object x = result[0];

        // Only values that already have a Number type count. Numeric text such as "42" gives
        // FALSE. No error check is made, so an error value also gives FALSE.
        if (x instanceof Number)
            return new Object[] { true };
        return new Object[] { false };
    }
}
