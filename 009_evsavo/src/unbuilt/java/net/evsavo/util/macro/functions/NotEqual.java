/*
 * Evaluates two operands and returns Boolean true when they differ. Errors come first, then nulls,
 * then a comparison chosen by type: booleans by value, numbers with compare2, and dates with
 * compareDates. Any other pair is compared by its text form.
 */
package net.evsavo.util.macro.functions;

import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * Implements the NotEqualToken operator !=
 */
public class NotEqual extends BinaryOperator {

    public NotEqual()
    {
        super(4);
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parentNodes, Locale locale) throws EquationException
    {
        Object left = getArgument(0).evaluate(currentNode, parentNodes, locale)[0];
        Object right = getArgument(1).evaluate(currentNode, parentNodes, locale)[0];
        Object[] res = firstError(left, right);
        if (res != null)
            return res;

        // Two nulls count as equal and give FALSE; exactly one null gives TRUE.
        if ((left == null) && (right == null))
            return new Object[]{Boolean.FALSE};
        if ((left == null) || (right == null))
            return new Object[]{Boolean.TRUE};

        // Each typed branch needs both operands to be of the same type; a Boolean paired with a
        // Number falls through to the text comparison.
        if ((left instanceof Boolean) && (right instanceof Boolean))
            return new Object[]{((Boolean) left).booleanValue() != ((Boolean)right).booleanValue() ? Boolean.TRUE : Boolean.FALSE};
        if ((left instanceof Number) && (right instanceof Number))
            return new Object[]{NumberUtil.compare2((Number)left, (Number)right) != 0 ? Boolean.TRUE : Boolean.FALSE};
        if ((left instanceof Date) && (right instanceof Date))
            return new Object[]{Boolean.valueOf(MacroEvaluator.compareDates((Date)left, (Date)right) != 0)};
        // Mixed pairs are compared by toString: a Long 1 and the text "1" are equal, but a Double
        // 1.0 prints as "1.0" and differs from "1".
        return new Object[]{!left.toString().equals(right.toString()) ? Boolean.TRUE : Boolean.FALSE};
    }

    @Override
    public String toString()
    {
        return "!=";
    }
}
