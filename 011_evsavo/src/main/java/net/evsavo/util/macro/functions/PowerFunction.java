/*
 * Implements POWER. It evaluates the base and the exponent and returns the first error value among
 * them. Otherwise it hands both numbers to NumberMath.power with the "use.decimal" setting. A
 * non-numeric operand gives "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The POWER() function
 *
 */
public class PowerFunction extends BaseFunction {
    public PowerFunction() {
        super(1);
        this.name = "POWER";
        this.syntax = "POWER(number,power)";
        this.description = "Returns the result of a number raised to a power.";
        this.paramCount = 2;
        this.paramNames = new String[]{"Number", "Power"};
        this.paramDescriptions = new String[]{"is the base number, any real number.", "is the exponent, to which the base number is raised."};
        this.paramTypes = new String[]{"number", "number"};
        this.category = "Math & Trig";
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Both arguments are required; any third or later argument is ignored.
        if (tokens.size() < 2)
            throw new EquationException("Missing parameter for POWER()", 1);

        // Both operands are evaluated before any check, and only the first value of each is used.
        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
        Object y = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];
        Object[] rtn = firstError(x, y);
        // A non-null result from firstError is returned as it stands, so an error operand never
        // turns into "#VALUE!".
        if (rtn != null)
            return rtn;
        if (x instanceof Number && y instanceof Number)
            return new Object[]{NumberMath.power((Number) x, (Number) y, properties.get("use.decimal").getBoolean())};

        return new Object[]{"#VALUE!"};
    }
}
