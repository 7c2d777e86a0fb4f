/*
 * ROUND evaluates a number and a digit count, and rounds half up to that many decimal places. The
 * rounding is done in BigDecimal on the number's text form. The result is a BigDecimal when the
 * use.decimal property is set. Otherwise it is a long when NumberUtils.fitsInLong accepts it, and
 * a double if not. Non-numeric arguments and a non-integral digit count give "#VALUE!".
 */
package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.Assertions;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns a number rounded to a specified number of digits.
 */
@SuppressWarnings("Duplicates")
public class RoundFunction extends MacroFunction {

    /**
     * Constructs a RoundFunction.
     */
    public RoundFunction() {
        super(1);
        this.name = "ROUND";
        this.syntax = "ROUND(number,number)";
        this.description = "Returns a number rounded to a specified number of digits. ";
        this.paramCount = 2;
        this.paramNames = new String[]{"Number", "Number"};
        this.paramDescriptions = new String[]{"is the number, any real number.", "is the number of digits."};
        this.paramTypes = new String[]{"number", "number"};
        this.category = "Math & Trig";
    }

    @Override
    public boolean isEvaluatedEagerly() {
        return true;
    }

    @Override
    Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (parameters.size() < 2)
            throw new EquationException("Missing parameter for ROUND()", 1);

        Object x, y;
        x = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        y = getToken(1).evaluate(topNode, nodeStack, locale, properties);

        // checkArgs runs before any type test, and any non-null result it gives is returned in
        // place of a rounded value.
        Object rtn = checkArgs(x, y);
        if (rtn != null)
            return rtn;

        // The digit count must be integral, so ROUND(1.5,0.5) gives "#VALUE!".
        if (x instanceof Number && y instanceof Number && NumberUtils.isIntegral((Number) y)) {
            // Building the BigDecimal from the text rounds the written decimal, not the binary
            // double, so ROUND(2.675,2) gives 2.68.
            BigDecimal bd = new BigDecimal(x.toString());
            // A negative digit count rounds to the left of the point: ROUND(1234.5,-1) gives 1230.
            bd = bd.setScale(((Number) y).intValue(), BigDecimal.ROUND_HALF_UP);
            if (properties.getBoolean("use.decimal")) {
                Assertions.trap();
                return bd;
            }
            if (NumberUtils.fitsInLong(bd))
                return bd.longValue();
            return bd.doubleValue();
        }

        // This is reached when either value is not a Number or the digit count is not integral.
        return "#VALUE!";
    }
}
