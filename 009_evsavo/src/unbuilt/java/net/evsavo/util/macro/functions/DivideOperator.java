/*
 * Implements the / operator over two operand lists, element by element. When the lists differ in
 * length, the shorter one keeps reusing its last element, so the output is as long as the longer
 * list. A zero divisor at any position makes the whole result the single value "#DIV/0!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

public class DivideOperator extends TwoArgOperator {

    public DivideOperator() {
        super(2);
    }

    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] nodes, Locale locale) throws EquationException {
        // A non-null results field is an early answer from operand evaluation and is returned
        // unchanged.
        Operands ops = evaluateOperands(node, nodes, locale, 1);
        if (ops.results != null)
            return ops.results;

        int len1 = ops.values[0].size();
        int len2 = ops.values[1].size();
        Number[] outputs = new Number[Math.max(len1, len2)];

        for (int i = 0; i < outputs.length; i++) {
            // Math.min clamps the index to the last element, so [6, 8, 10] / [2] divides 6, 8 and
            // 10 each by 2.
            Number div = (Number) ops.values[1].get(Math.min(i, len2 - 1));
            if (div.doubleValue() == 0)
                return new Object[]{"#DIV/0!"};

            Number mul1 = (Number) ops.values[0].get(Math.min(i, len1 - 1));
            outputs[i] = NumberUtil.divide3(mul1, div);
        }

        return outputs;
    }

    @Override
    public String toString() {
        return "/";
    }
}
