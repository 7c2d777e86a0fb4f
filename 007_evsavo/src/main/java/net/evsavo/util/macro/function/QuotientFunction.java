package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;

/**
 * Implements the QUOTIENT function.
 */
public class QuotientFunction extends BaseFunction {
    public QuotientFunction() {
        super(1);
        name = "QUOTIENT";
        syntax = "QUOTIENT(number,number)";
        description = "Returns the integer portion of a division.";
        paramCount = 2;
        paramNames = new String[] {
                "numerator", "denominator"
        };
        paramDescriptions = new String[] {
            "is the numerator number, any real number.", "is the denominator, any real number."
        };
        paramTypes =  new String[] {
            "number", "number"
        };
        category = "Math & Trig";
    }

    /**
     * Returns true if this object is a constant, false if the results will vary depending on the database.
     *
     * @return true if this object is a constant, false if the results will vary depending on the database.
     */
    @Override
    public boolean isConstant()  {
        return true;
    }

    /**
     * Evaluates the operator and returns the result(s).
     *
     * @param topNode   The top node in the hierarchical node list (e.g., the database node).
     * @param nodeStack The stack of current nodes in the hierarchical node list.
     * @param locale    The locale to use.
     * @return The calculated value(s).
     */
    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, final Locale locale) throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for QUOTIENT()", 1);

        final Object[] result1 = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        final Object x = result1[0];
        final Object[] result2 = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        final Object y = result2[0];
        // Errors are checked before types, so an error value in either argument is returned first.
        Object[] rtn = checkErrors(x, y);
        if (rtn != null)
            return rtn;

        if ((x instanceof Number) && (y instanceof Number)) {
            try {
                // Any ArithmeticException thrown by the division is reported as "#DIV/0!".
                Number quotient = NumberUtils.divide3((Number) x, (Number) y);
                // longValue drops the fraction toward zero, so a quotient of 3.5 becomes 3 and
                // -3.5 becomes -3.
                return new Object[] { NumberUtils.normalize(quotient.longValue()) };
            } catch (ArithmeticException e) {
                return new Object[] {"#DIV/0!"};
            }
        }

        // A non-numeric argument throws here instead of returning "#VALUE!".
        throw new EquationException("EvsavoMacroEvaluatoruator:DivToken - Can only perform arithmetic on numbers", 2);
    }
}
