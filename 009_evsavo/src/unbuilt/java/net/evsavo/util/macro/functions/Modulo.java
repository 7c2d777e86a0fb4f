/*
 * Computes remainders element by element over two evaluated operand lists. The result is as long
 * as the longer list, and the shorter list repeats its last value. Any zero divisor turns the
 * whole result into #DIV/0!.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/**
 * Implements the Modulo operator
 */
public class Modulo extends TwoArgOperator {

    public Modulo()
    {
        super(2);
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parentNodes, Locale locale) throws EquationException
    {
        // When evaluateOperands fills results, that array is returned as is and no remainder is
        // computed.
        Operands operands = evaluateOperands(currentNode, parentNodes, locale, 1);
        if (operands.results != null)
            return operands.results;

        int numL = operands.values[0].size();
        int numR = operands.values[1].size();
        // Example: left [7, 8, 9] with right [4] gives 3 results, each using 4 as the divisor.
        int num = Math.max(numL, numR);
        Number[] values = new Number[num];
        for (int i = 0; i < values.length; i++)
        {
            Number rt = (Number) operands.values[1].get(Math.min(i, numR - 1));
            // A zero at any position replaces the whole result, discarding remainders already
            // computed.
            if (rt.doubleValue() == 0)
                return new Object[]{"#DIV/0!"};
            values[i] = NumberUtil.remainder2((Number) operands.values[0].get(Math.min(i, numL - 1)), rt);
        }
        return values;
    }

    @Override
    public String toString()
    {
        return "%";
    }
}
