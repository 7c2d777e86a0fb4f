/*
 * Implements ISEVEN. It evaluates the first argument through getToken2 and passes error values
 * through. It returns true when the number, truncated to a long, is even and false when it is odd.
 * Anything that is not a Number gives "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The ISEVEN() function
 *
 */
public class IsEvenFunction extends BaseFunction {
    public IsEvenFunction() {
        super(1);
        this.name = "ISEVEN";
        this.syntax = "ISEVEN(number)";
        this.description = "Returns TRUE if number is even, or FALSE if number is even.";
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
            throw new EquationException("Missing parameter for ISEVEN()", 1);

        // Only the first value of the first argument is tested.
        Object x = getToken2(0).evaluate(topNode, nodeStack, locale, properties)[0];
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;

        if (x instanceof Number) {
            // Truncation is toward zero, so 2.9 tests as 2 and gives true, while -3.5 tests as -3
            // and gives false.
            Long n = ((Number) x).longValue();
            return new Object[]{(n.longValue() % 2 == 0)};
        }

        return new Object[]{"#VALUE!"};
    }
}
