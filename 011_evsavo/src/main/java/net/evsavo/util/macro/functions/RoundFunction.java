/*
 * Evaluates ROUND. Both arguments are evaluated and errors pass through first. The number is
 * rounded half up to the given count of decimal places, which must be integral or "#VALUE!"
 * results. The result type follows use.decimal: a BigDecimal when it is set, otherwise a long for
 * whole results and a double for the rest.
 */
package net.evsavo.util.macro.functions;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.Checks;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtil;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns a number rounded to a specified number of digits
 */
public class RoundFunction extends BaseFunction {

    /**
     * Create a new function.
     */
    public RoundFunction() {
        super(1);

        name = "ROUND";
        syntax = "ROUND(number,number)";
        description = "Returns a number rounded to a specified number of digits. ";
        paramCount = 2;

        paramNames = new String[] {"Number", "Number"};
        paramDescriptions = new String[] {"is the number, any real number.", "is the number of digits."};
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
            throw new EquationException("Missing parameter for ROUND()", 1);
        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
        Object y = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];
        Object[] rtn = this.firstError(x, y);
        if (rtn != null)
            return rtn;
        // A fractional digit count such as 1.5 is rejected rather than cut.
        if ((!(x instanceof Number)) || (!(y instanceof Number)) || (!(NumberUtil.isIntegral((Number) y))))
            return new Object[] {"#VALUE!"};

        // Building from toString keeps the decimal form, so a double 2.675 starts as exactly 2.675
        // and rounds to 2.68 at two places.
        BigDecimal bd = new BigDecimal(x.toString());
        // Half up rounds ties away from zero, so -2.5 at 0 places gives -3. A negative count
        // rounds left of the point: 1250 at -2 gives 1.3E+3, which is 1300.
        bd = bd.setScale(((Number) y).intValue(), BigDecimal.ROUND_HALF_UP);
        // With use.decimal the BigDecimal is returned as is, after a debug checkpoint.
        if (properties.get("use.decimal").getBoolean()) {
            Checks.checkpoint();
            return new Object[] {bd};
        } else {
            // Whole results become a long: 1.2 at 0 places gives 1. Others stay a double: 1.25 at
            // 1 place gives 1.3.
            if (NumberUtil.isIntegerValued(bd))
                return new Object[] {bd.longValue()};
            else
                return new Object[] {bd.doubleValue()};
        }
    }
}
