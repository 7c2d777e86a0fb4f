/*
 * Evaluates QUOTIENT. The first two argument tokens are evaluated, and an error value from either
 * is passed back before anything else. Non-numbers raise an EquationException, and the quotient is
 * cut to its integer part before being normalized. An ArithmeticException during the division is
 * returned as the string "#DIV/0!" rather than thrown.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns the integer portion of a division.
 */
public class QuotientFunction extends BaseFunction {

    public QuotientFunction() {
        super(1);

        name = "QUOTIENT";
        syntax = "QUOTIENT(number,number)";
        description = "Returns the integer portion of a division.";
        paramCount = 2;

        paramNames = new String[] {"numerator", "denominator"};
        paramDescriptions = new String[] {"is the numerator number, any real number.", "is the denominator, any real number."};
        paramTypes = new String[] {"number", "number"};

        category = "Math & Trig";
    }

    /**
     * variadic functions can take any number of arguments.
     * @return true if it is variadic.
     */
    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        if (tokens.size() < 2)
            throw new EquationException("Missing parameter for QUOTIENT()", 1);
        // Only the first element of each evaluated token is used; any further values the token
        // yields are ignored.
        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
        Object y = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];
        // A non-null result from firstError is returned unchanged, so an error value in either
        // argument takes precedence over the number check below.
        Object[] rtn = this.firstError(x, y);
        if (rtn != null)
            return rtn;
        if ((!(x instanceof Number)) || (!(y instanceof Number)))
            throw new EquationException("EvsavoMacroEvaluatoruator:DivToken - Can only perform arithmetic on numbers", 2);

        try {
            // Division follows the use.decimal property, and longValue then drops the fraction
            // toward zero: 7 and 2 give 3.5, then 3, while -7 and 2 give -3.5, then -3.
            Number quotient = NumberMath.divide((Number) x, (Number) y, properties.get("use.decimal").getBoolean());
            return new Object[] {NumberMath.normalize(quotient.longValue(), (properties.get("use.decimal").getBoolean()))};
        } catch (ArithmeticException e) {
            return new Object[] {"#DIV/0!"};
        }
    }
}
