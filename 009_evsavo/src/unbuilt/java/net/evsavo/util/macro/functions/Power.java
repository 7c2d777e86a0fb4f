/*
 * POWER macro function: compute evaluates the base and the exponent, returns the error value that
 * firstError reports for either of them, and otherwise hands two numbers to NumberUtil.power. Any
 * operand that is not a number gives #VALUE!.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Power arithmetic function.
 */
public class Power extends MacroFunction {

    public Power() {
        super(1);
        name = "POWER";
        syntax = "POWER(number,power)";
        description = "Returns the result of a number raised to a power.";

        paramCount2 = 2;
        paramNames = new String[]{"Number", "Power"};
        paramDescriptions = new String[]{"is the base number, any real number.",
                "is the exponent, to which the base number is raised."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        // Fewer than two arguments throws. Arguments after the second are never evaluated.
        if (arguments.size() < 2) {
            throw new EquationException("Missing parameter for POWER()", 1);
        }

        Object obj0 = getArgument(0).evaluate(n, tables, defLocale)[0];
        // Both operands are evaluated before the error check, and only element 0 of each result is
        // used.
        Object obj1 = getArgument(1).evaluate(n, tables, defLocale)[0];
        Object[] error = firstError(obj0, obj1);
        if (error != null)
            return error;

        if (obj0 instanceof Number && obj1 instanceof Number) {
            return new Object[]{net.evsavo.util.NumberUtil.power((Number) obj0, (Number) obj1)};
        }
        return new Object[]{"#VALUE!"};
    }

}
