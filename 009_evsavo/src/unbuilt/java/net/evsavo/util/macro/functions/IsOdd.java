/*
 * ISODD macro function: compute evaluates one argument, returns any error value from checkError
 * unchanged, and for a number reports whether its whole part is odd, returning #VALUE! for other
 * types.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Odd arithmetic function.
 */
public class IsOdd extends MacroFunction {

    public IsOdd() {
        super(1);
        name = "ISODD";
        syntax = "ISODD(number)";
        description = "Returns TRUE if number is odd, or FALSE if number is even.";

        paramCount2 = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        if (arguments.size() < 1) {
            throw new EquationException("Missing parameter for ISODD()", 1);
        }

        Object obj = getArgument(0).evaluate(n, tables, defLocale)[0];
        Object[] error = checkError(obj);
        if (error != null)
            return error;

        if (obj instanceof Number) {
            // For the standard Number types longValue drops the fraction toward zero, so 3.7 is
            // tested as 3 and the answer is TRUE.
            Long answer = ((Number) obj).longValue();
            // Comparing against zero rather than 1 keeps negatives right: in Java -3 % 2 is -1,
            // which is non-zero, so ISODD(-3) is TRUE.
            return new Object[]{((answer % 2) != 0)};
        }
        return new Object[]{"#VALUE!"};
    }

}
