/*
 * QUOTIENT macro function: compute evaluates a numerator and a denominator, returns the error
 * value that firstError reports for either of them, and divides two numbers with
 * NumberUtil.divide3. It keeps only the whole part of the result via longValue before passing it
 * to NumberUtil.normalize. Unlike POWER, operands that are not numbers throw an EquationException
 * instead of returning #VALUE!.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Quotient arithmetic function.
 */
public class Quotient extends MacroFunction {

    public Quotient() {
        super(1);
        name = "QUOTIENT";
        syntax = "QUOTIENT(number,number)";
        description = "Returns the integer portion of a division.";

        paramCount2 = 2;
        paramNames = new String[]{"numerator", "denominator"};
        paramDescriptions = new String[]{"is the numerator number, any real number.",
                "is the denominator, any real number."};
        paramTypes = new String[]{"number", "number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] tables, Locale defLocale) throws EquationException {
        if (arguments.size() < 2) {
            throw new EquationException("Missing parameter for QUOTIENT()", 1);
        }

        Object obj0 = getArgument(0).evaluate(n, tables, defLocale)[0];
        Object obj1 = getArgument(1).evaluate(n, tables, defLocale)[0];
        Object[] error = firstError(obj0, obj1);
        if (error != null)
            return error;

        if (obj0 instanceof Number && obj1 instanceof Number) {
            try {
                Number result = net.evsavo.util.NumberUtil.divide3((Number) obj0, (Number) obj1);
                // For the standard Number types longValue truncates toward zero, so a quotient of
                // -3.5 becomes -3, not -4.
                return new Object[]{net.evsavo.util.NumberUtil.normalize(result.longValue())};
            } catch (ArithmeticException ex) {
                // An ArithmeticException from the division is reported as the #DIV/0! string
                // instead of being propagated.
                return new Object[]{"#DIV/0!"};
            }
        } else {
            throw new EquationException("EvsavoMacroEvaluatoruator:DivToken - Can only perform arithmetic on numbers", 2);
        }
    }

}
