package net.evsavo.util.macro.function;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Binary operator printed as "^", giving the exclusive OR of two Booleans.
 */
public class Xor extends ComparisonOperator {
    /**
     * Constructor. Sets the number of children up.
     */
    public Xor() {
        super(5);
    }

    /**
     * Evaluate the method and return an array of the values.
     *
     * @param topNode   topmost node in the bean. If "top" is top="/" then this is what it maps to.
     * @param nodeStack the stack of nodes (names) we descended to get to the current node.
     * @return the array of value returned. This is an array of native / java.lang values (ie- strings, numbers).
     * @throws EquationException if anything goes wrong with processing the token.
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode nodeStack[], java.util.Locale locale) throws EquationException {
        Object x = (getChild(0).evaluateNonEmpty(topNode, nodeStack, locale))[0];
        Object y = (getChild(1).evaluateNonEmpty(topNode, nodeStack, locale))[0];

        Object rtn[] = checkErrors(x, y);
        if (rtn != null)
            return rtn;

        // No coercion is done: numbers or strings such as 1 or "TRUE" give #VALUE!.
        if (!(x instanceof Boolean) || !(y instanceof Boolean))
            return new Object[] { "#VALUE!" };

        // True only when exactly one operand is true: TRUE and FALSE give TRUE, while TRUE and
        // TRUE give FALSE.
        return new Object[] { ((Boolean) x).booleanValue() ^ ((Boolean) y).booleanValue() ? Boolean.TRUE : Boolean.FALSE};
    }

    /**
     * Get the string version of the function.
     */
    @Override
    public String toString() {
        return "^";
    }
}
