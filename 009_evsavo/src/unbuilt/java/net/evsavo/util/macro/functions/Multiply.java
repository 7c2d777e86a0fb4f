/*
 * Multiplies two evaluated operand lists element by element. The result is as long as the longer
 * list, and the shorter list repeats its last value at each later index. An early result from
 * evaluateOperands, when present, is returned instead.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * Implements the MultiplyToken operator
 */
public class Multiply extends TwoArgOperator {

    public Multiply()
    {
        super(2);
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parentNodes, Locale locale) throws EquationException
    {
        Operands operands = evaluateOperands(currentNode, parentNodes, locale, 1);
        if (operands.results != null)
            return operands.results;

        // Reading element 0 here requires each operand list to hold at least one value, or get
        // throws.
        Number left = (Number) operands.values[0].get(0);
        Number right = (Number) operands.values[1].get(0);

        int numL = operands.values[0].size();
        int numR = operands.values[1].size();
        // Example: [a, b] times [x, y, z] gives a*x, b*y and b*z, because the index for the left
        // list is capped at 1.
        int num = Math.max(numL, numR);
        Number[] values = new Number[num];
        for (int i = 0; i < values.length; i++)
            values[i] = NumberUtil.multiply2((Number) operands.values[0].get(Math.min(i, numL - 1)), (Number) operands.values[1].get(Math.min(i, numR - 1)));
        return values;
    }

    @Override
    public String toString()
    {
        return "*";
    }
}
