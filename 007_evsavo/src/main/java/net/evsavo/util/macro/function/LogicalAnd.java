/*
 * The && operator evaluates both operands before any test, so there is no short-circuit. It passes
 * through error values and returns the Boolean AND only when both operands are Boolean. Numbers
 * and text give #VALUE!.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Logical AND operator (&&).
 */
public class LogicalAnd extends ComparisonOperator {
    public LogicalAnd() {
        super(5);
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        Object x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object y = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0];

        Object[] rtn = checkErrors(x, y);
        if (rtn != null)
            return rtn;

        if ((x instanceof Boolean) && (y instanceof Boolean))
            return new Object[]{(((Boolean) x).booleanValue() && ((Boolean) y).booleanValue() ? Boolean.TRUE : Boolean.FALSE)};
        return new Object[]{"#VALUE!"};
    }

    @Override
    public String toString() {
        return "&&";
    }
}
