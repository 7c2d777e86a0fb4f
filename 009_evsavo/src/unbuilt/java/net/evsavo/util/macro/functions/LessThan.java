/*
 * Evaluates and unboxes two operands, then returns Boolean true when the left is strictly less
 * than the right. Error values are passed back first. Only a pair of numbers or a pair of dates is
 * compared, and every other combination gives #VALUE!.
 */
package net.evsavo.util.macro.functions;

import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.NumberUtil;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * Implements the LessThanToken operator <
 */
public class LessThan extends BinaryOperator {

    public LessThan()
    {
        super(4);
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parents, Locale locale) throws EquationException
    {
        // Both operands pass through EvsavoWrapper.unbox before the error and type checks,
        // unlike LessOrEqual, which tests the raw values.
        Object left = EvsavoWrapper.unbox(getArgument(0).evaluate(currentNode, parents, locale)[0]);
        Object right = EvsavoWrapper.unbox(getArgument(1).evaluate(currentNode, parents, locale)[0]);
        // An error in either unboxed value is returned as is and skips the comparison.
        Object[] res = firstError(left, right);
        if (res != null)
            return res;

        // The comparison is strict, so equal operands such as 3 and 3 give FALSE here, while
        // LessOrEqual gives TRUE for the same pair.
        if ((left instanceof Number) && (right instanceof Number))
            return new Object[]{Boolean.valueOf(NumberUtil.compare2((Number)left, (Number)right) < 0)};
        if ((left instanceof Date) && (right instanceof Date))
            return new Object[]{Boolean.valueOf(MacroEvaluator.compareDates((Date)left, (Date)right) < 0)};
        // Text, booleans and mixed pairs such as a number with a date all end here.
        return new Object[]{"#VALUE!"};
    }

    @Override
    public String toString()
    {
        return "<";
    }
}
