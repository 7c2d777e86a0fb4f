/*
 * ABS macro function: the constructor fills in the name, syntax and one-number parameter metadata,
 * and compute evaluates the single argument, passes numbers to NumberUtil.abs2 and returns the
 * #VALUE! string for anything else.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Absolute arithmetic function.
 */
public class Abs extends MacroFunction {

    public Abs() {
        super(1);
        name = "ABS";
        syntax = "ABS(number)";
        description = "Returns the absolute value of a number, a number without a sign.";
        paramCount2 = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the real number for which you want the absolute value"};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        if (arguments.size() == 0) {
            throw new EquationException("Missing parameter for ABS()", 1);
        }

        // Only the first element of the argument's result array is used, and a non-null result
        // from checkError is returned unchanged as this function's value, so an error value in the
        // argument flows straight out.
        Object obj = getArgument(0).evaluate(n, tables, defLocale)[0];
        Object[] error = checkError(obj);
        if (error != null)
            return error;

        if (obj instanceof Number) {
            return new Object[]{net.evsavo.util.NumberUtil.abs2((Number) obj)};
        }
        return new Object[]{"#VALUE!"};
    }

}
