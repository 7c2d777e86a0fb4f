/*
 * Evaluates "==" by evaluating both child tokens and returning a one-element array with a Boolean,
 * or the error value checkErrors reports. Empty results match only each other, and multi-value
 * results never match. Single values are compared in order: booleans, then numbers through
 * NumberUtils.compare2, then values DateTimeValue.coerce turns into dates, compared by instant,
 * and finally string forms.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * <p/>
 * Does the first item equal the second.
 */
public class EqualsOperator extends ComparisonOperator {
    public EqualsOperator() {
        super(4);
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        Object[] arrX = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        Object[] arrY = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);

        // Two empty results count as equal; an empty result against one of length 2 gives false.
        if (arrX.length == 0 || arrY.length == 0)
            return new Object[]{arrX.length == arrY.length};
        if (arrX.length != 1 || arrY.length != 1)
            return new Object[]{false};

        Object x = arrX[0];
        Object y = arrY[0];
        Object[] rtn = checkErrors(x, y);
        if (rtn != null)
            return rtn;

        // a null value is only equal to another null value.
        if (x == null && y == null)
            return new Object[]{true};
        if (x == null || y == null)
            return new Object[]{false};

        // compare equality based on type.
        if ((x instanceof Boolean) && (y instanceof Boolean))
            return new Object[]{((Boolean) x).booleanValue() == ((Boolean) y).booleanValue()};

        if ((x instanceof Number) && (y instanceof Number)) {
            return new Object[]{NumberUtils.compare2((Number) x, (Number) y) == 0};
        }

        // Coercion happens only after the boolean and number checks; if either side stays a
        // non-date, the string comparison below decides.
        x = DateTimeValue.coerce(x);
        y = DateTimeValue.coerce(y);
        if ((x instanceof DateTimeValue) && (y instanceof DateTimeValue)) {
            return new Object[]{((DateTimeValue) x).toInstant().compareTo(((DateTimeValue) y).toInstant()) == 0};
        }

        // anything else we compare as strings.
        return new Object[]{(x.toString().equals(y.toString()))};
    }

    @Override
    public String toString() {
        return "==";
    }
}
