package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * <p>
 * Implements the "^" (xor) operator.
 * </p>
 *
 */
public class XorOperator extends BinaryOperator {

    /**
     * Default constructor creates a expression without arguments.
     */
    public XorOperator() {
        super(5);
    }


    /**
     * Bottleneck routine to do the work of a function call.
     *
     *@throws EquationException       if there is a problem.
     */
    @Override
    Object[] compute(DataSourceNode xmlNode, DataSourceNode[] listXmlNode, Locale locale) throws EquationException {
        Object objA = getArgument(0).evaluate(xmlNode,listXmlNode, locale)[0];
        Object objB = getArgument(1).evaluate(xmlNode,listXmlNode, locale)[0];
        // Error values in either operand are propagated before any type check.
        Object[] oops = firstError(objA, objB);
        if(oops != null)
            return oops;
        // Only two Booleans are combined, giving true when exactly one is true. Any other types,
        // such as numbers, give #VALUE!.
        if (objA instanceof Boolean && objB instanceof Boolean)
            return new Object[] {((Boolean)objA).booleanValue() ^ ((Boolean)objB).booleanValue() ? Boolean.TRUE : Boolean.FALSE };
        return new Object[] {"#VALUE!"};
    }


    /**
     * Returns the String representation of this function.
     *
     * @return this expression as a String.
     */
    @Override
    public String toString() {
        return "^";
    }

}
