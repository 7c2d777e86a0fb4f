/*
 * Evaluates two operands and returns Boolean true when the left is less than or equal to the
 * right. Only a pair of numbers or a pair of dates is compared; any other pair gives #VALUE!.
 */
package net.evsavo.util.macro.functions;

import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * Implements the LessThanOrEqualToken operator <=
 */
public class LessOrEqual extends BinaryOperator {

    public LessOrEqual()
    {
        super(4);
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parentNodes, Locale locale) throws EquationException
    {
        // Only the first element of each operand's result array is compared; any further elements
        // are ignored.
        Object left = getArgument(0).evaluate(currentNode, parentNodes, locale)[0];
        Object right = getArgument(1).evaluate(currentNode, parentNodes, locale)[0];
        // An error value found by firstError in either operand is returned as the result before
        // any type checks run.
        Object[] res = firstError(left, right);
        if (res != null)
            return res;

        if ((left instanceof Number) && (right instanceof Number))
            return new Object[]{Boolean.valueOf(NumberUtil.compare2((Number)left, (Number)right) <= 0)};
        if ((left instanceof Date) && (right instanceof Date))
            return new Object[]{Boolean.valueOf(MacroEvaluator.compareDates((Date)left, (Date)right) <= 0)};
        // Mixed types, text and booleans reach this line, so a date is never compared with a
        // number.
        return new Object[]{"#VALUE!"};
    }

    @Override
    public String toString()
    {
        return "<=";
    }
}
