package net.evsavo.util.macro.function;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Binary operator printed as "+". The result is always a String built from both operands, so 1 and
 * 2 give "12".
 */
public class Add extends BaseFunction {

    /**
     * Constructor. Sets the number of children up.
     */
    public Add() {
        super(3);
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
        // Only the first value of each of the first two children is read.
        Object x = (getChild(0).evaluateNonEmpty(topNode, nodeStack, locale))[0];
        Object y = (getChild(1).evaluateNonEmpty(topNode, nodeStack, locale))[0];

        // An error in either operand is returned before any joining happens.
        Object rtn[] = checkErrors(x, y);
        if (rtn != null)
            return rtn;

        // joins the string forms of both operands
        return new Object[] { x.toString() + y.toString() } ;
    }

    /**
     * Get the string version of the function.
     */
    @Override
    public String toString() {
        return "+";
    }
}
