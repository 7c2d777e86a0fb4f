package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Converts a number into a text representation with the given radix (base).
 */

public class Base extends MacroFunction {
    public Base() {
        super(1);
        name = "Base";
        syntax = "Base(number,radix,min_length)";
        description = "Converts a number into a text representation with the given radix (base).";
        // Only number and radix are required; min_length is optional.
        paramCount2 = 2;
        paramNames = new String[]{"Number", "Radix", "Min_length"};
        paramDescriptions = new String[]{"is the base number, any integer number greater than or equal 0 and less than 2^53.", "is the base number, any integer number from 2 to 16 inclusive.", "Optional.The minimum length of the returned string. Must be an integer greater than or equal to 0."};
        paramTypes = new String[]{"number", "number", "number"};
        category = "Math & Trig";
    }

    /**
     * Returns true if this function depends on anything that might change, such as the date or a random number, such that it must be recalculated each time it is used.
     *
     * @return boolean
     */
    public boolean isVolatile() {
        return true;
    }

    /**
     * Used by children to make calculation.
     *
     * @param currRow
     * @param nextRows
     * @param locale
     * @return the computed value. Can not return null - if no error but value is null, then return an object[0].
     * @throws EquationException
     */
    Object[] compute(DataSourceNode currRow, DataSourceNode[] nextRows, Locale locale) throws EquationException {
        if (arguments.size() < 2)
            throw new EquationException("Missing parameter for BASE()", 1);

        Expression expr = getArgument(0);
        Object a = expr.evaluate(currRow, nextRows, locale)[0];
        expr = getArgument(1);
        Object b = expr.evaluate(currRow, nextRows, locale)[0];
        // Errors in number or radix are returned as is. An error in min_length is not a Number, so
        // it gives #VALUE!.
        Object[] er = firstError(a, b);
        if (er != null)
            return er;

        Object c = null;
        if (arguments.size() > 2) {
            expr = getArgument(2);
            c = expr.evaluate(currRow, nextRows, locale)[0];
            if (!(c instanceof Number))
                return new Object[]{"#VALUE!"};
        }
        if (!((a instanceof Number) && (b instanceof Number)))
            return new Object[]{"#VALUE!"};
        // longValue drops any fraction, so 10.9 is converted as 10.
        long a1 = ((Number) a).longValue();
        // 2^53 = 9007199254740992, and the number must be below it.
        long a2 = (long) Math.pow(2, 53);
        long b1 = ((Number) b).longValue();
        // With no min_length, a single digit is the minimum and no padding is added.
        long c1 = 1;
        if (c != null)
            c1 = ((Number) c).intValue();
        if (!((a1 >= 0) && (a1 < a2) && (b1 >= 2) && (b1 <= 16) && (c1 >= 0)))
            return new Object[]{"#NUM!"};
        // Long.toString writes lowercase digits, so 255 in radix 16 gives "ff".
        String v = Long.toString(a1, (int) b1);
        // pad with leading zeros up to the minimum length
        for (long i = c1 - v.length(); i-- > 0; ) {
            // For example, 5 in radix 2 with min_length 6 gives "101", padded to "000101".
            v = "0" + v;
        }
        return new Object[]{v};
    }
}
