/*
 * Implements the SQRT formula function. evaluate takes the first value of its argument and passes
 * error values through. For a non-negative number it returns the square root from
 * NumberUtils.sqrt.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Returns the square root of a number. The number must be a real number.
 */
public class SqrtFunction extends BaseFunction {
    public SqrtFunction() {
        super(1);
        name = "SQRT";
        syntax = "SQRT(number)";
        description = "Returns a positive square root.";
        paramCount = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // A missing argument raises an EquationException.
        if (children.size() < 1)
            throw new EquationException("Missing parameter for DEGREES()", 1);
        Object             x;

        x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object[]           rtn;
        if ((rtn = checkError(x)) != null)
            return rtn;

        // Negativity is tested on the double value, so -0.0 passes and any value below zero gives
        // #NUM!. Text and other non-numbers give #VALUE!.
        if (x instanceof Number) {
            if (((Number)x).doubleValue() < 0)
                return new Object[]{"#NUM!"};
            return new Object[]{NumberUtils.sqrt((Number)x)};
        }

        return new Object[]{"#VALUE!"};
    }

}
