/*
 * Implements the <= operator on two operands. Two numbers are compared through
 * NumberUtils.compare2. Otherwise both operands are converted with DateTimeValue.fromObject and
 * compared as instants, and any other pairing yields #VALUE!.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * Less than or equal.
 */
public class LessOrEqualOperator extends ComparisonOperator {

    public LessOrEqualOperator() {
        // Priority 4 is handed to Token, the same value the < operator uses.
        super(4);
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        Object u, v;

        // Only the first value of each operand is used. Both operands are evaluated before
        // checkErrors, and a non-null result from it is returned unchanged.
        u = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        v = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object[]           rtn;
        if ((rtn = checkErrors(u, v)) != null)
            return rtn;

        // compare as numbers if both are numbers
        if ((u instanceof Number) && (v instanceof Number))
            return new Object[]{NumberUtils.compare2((Number)u, (Number)v) <= 0 ? Boolean.TRUE : Boolean.FALSE};

        // otherwise compare as dates if both convert to date values
        u = DateTimeValue.fromObject(u);
        // A number paired with text skips the numeric branch and is compared only if both sides
        // convert to DateTimeValue.
        v = DateTimeValue.fromObject(v);
        if ((u instanceof DateTimeValue) && (v instanceof DateTimeValue))
            return new Object[]{((DateTimeValue)u).toInstant().compareTo(((DateTimeValue)v).toInstant()) <= 0};

        return new Object[]{"#VALUE!"};
    }

    @Override
    public String toString() {
        return "<=";
    }
}
