/*
 * Implements ISODD. It evaluates the first argument and passes error values through. It returns a
 * Boolean telling whether a number is odd, or "#VALUE!" for anything that is not a Number.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The ISODD() function
 *
 */
public class IsOddFunction extends BaseFunction {
    public IsOddFunction() {
        super(1);
        this.name = "ISODD";
        this.syntax = "ISODD(number)";
        this.description = "Returns TRUE if number is odd, or FALSE if number is even.";
        this.paramCount = 1;
        this.paramNames = new String[]{"Number"};
        this.paramDescriptions = new String[]{"is the number, any real number."};
        this.paramTypes = new String[]{"number"};
        this.category = "Math & Trig";
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Arguments after the first are ignored; only a call with none is refused.
        if (tokens.size() < 1)
            throw new EquationException("Missing parameter for ISODD()", 1);

        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;

        if (x instanceof Number) {
            // The value is truncated to a long first, so 3.7 tests as 3 and gives true. Negatives
            // also work: -3 % 2 is -1, which is non-zero.
            Long n = ((Number) x).longValue();
            return new Object[]{(n.longValue() % 2 != 0)};
        }

        return new Object[]{"#VALUE!"};
    }
}
