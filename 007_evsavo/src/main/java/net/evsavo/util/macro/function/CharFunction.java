/*
 * CHAR maps a whole number from 0 to 255 to the char with that code. Error values are passed
 * through, and out-of-range numbers give #NUM!. Anything that is not a Long gives #VALUE!.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Converts from a number that represents a character to the character itself,
 * for example, CHAR(10) Line Feed.
 */
public class CharFunction extends BaseFunction {
    public CharFunction() {
        super(1);
        name = "CHAR";
        syntax = "CHAR(num)";
        description = "Returns the character specified by a number.";
        paramCount = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number between 1 & 255"};
        paramTypes = new String[]{"number"};
        category = "Text";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() < 1)
            throw new EquationException("Missing parameter for CHAR()", 1);

        Object x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object[] rtn = checkError(x);
        if (rtn != null)
            return rtn;

        // Only Long is accepted, so a Double such as 65.0 or a BigDecimal returns #VALUE!.
        if (x instanceof Long) {
            int m = ((Number) x).intValue();
            // The bounds are inclusive. CHAR(65) returns the Character 'A', while CHAR(256) and
            // CHAR(-1) give #NUM!. The result is a Character, not a String.
            if ((m >= 0) && (m <= 255))
                return new Object[]{(char) m};
            else
                return new Object[]{"#NUM!"};
        } else
            return new Object[]{"#VALUE!"};
    }
}
