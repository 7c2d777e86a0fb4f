/*
 * Implements the ABS formula function. It evaluates its single argument and passes any error value
 * straight through. A number goes to NumberMath.abs along with the "use.decimal" report setting,
 * and anything else gives "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The ABS() function
 *
 */
public class AbsFunction extends BaseFunction {
    public AbsFunction() {
        super(1);
        this.name = "ABS";
        this.syntax = "ABS(number)";
        this.description = "Returns the absolute value of a number, a number without a sign.";
        this.paramCount = 1;
        this.paramNames = new String[]{"Number"};
        this.paramDescriptions = new String[]{"is the real number for which you want the absolute value"};
        this.paramTypes = new String[]{"number"};
        this.category = "Math & Trig";
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // A call with no arguments is thrown as an EquationException. Extra arguments are not
        // rejected; only the first is read.
        if (tokens.size() == 0)
            throw new EquationException("Missing parameter for ABS()", 1);

        // Only element 0 of the evaluated array is used, so an argument that yields several values
        // contributes just its first.
        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
        Object[] rtn = checkError(x);
        // A non-null result from checkError is returned as it stands, before any type test.
        if (rtn != null)
            return rtn;
        if (x instanceof Number)
            return new Object[]{NumberMath.abs((Number) x, properties.get("use.decimal").getBoolean())};

        return new Object[]{"#VALUE!"};
    }
}
