package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * <p/>
 * Is the first number > or = to the second.
 */
public class GreaterThanOrEqualOperator extends ComparisonOperator {

    public GreaterThanOrEqualOperator() {
        super(4);
    }

    /**
     * Evaluate the function and return the result.
     *
     * @param topNode   the node in the data source we are currently "pointing" to at the top-most level (-1).
     * @param nodeStack the node in the data source we are currently "pointing" to, for each level.
     * @param locale    the local for the translated text.
     * @return the value. A Object[] is returned as some return sets (i.e. for a database).
     * @throws EquationException
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Only the first value of each operand is compared.
        Object x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object y = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        // Error values in either operand are returned before the comparison.
        Object[] rtn = checkErrors(x, y);
        if (rtn != null)
            return rtn;

        if ((x instanceof Number) && (y instanceof Number)) {
            return new Object[]{NumberUtils.compare2((Number) x, (Number) y) >= 0};
        }

        // Conversion comes after the number test, so two numbers are never compared as dates.
        x = DateTimeValue.coerce(x);
        y = DateTimeValue.coerce(y);
        if ((x instanceof DateTimeValue) && (y instanceof DateTimeValue)) {
            return new Object[]{((DateTimeValue) x).toInstant().compareTo(((DateTimeValue) y).toInstant()) >= 0};
        }

        // Anything other than two numbers or two dates, including two strings, gives "#VALUE!".
        // This differs from EqualsOperator, which falls back to string comparison.
        return new Object[]{"#VALUE!"};
    }

    @Override
    public String toString() {
        return ">=";
    }
}
