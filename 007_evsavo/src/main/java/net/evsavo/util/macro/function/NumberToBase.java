/*
 * Base writes a non-negative whole number in a radix from 2 to 16, left-padded with zeros to an
 * optional minimum length. Error values in the first two arguments are passed through. Non-numbers
 * give #VALUE!, and out-of-range inputs give #NUM!.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Converts a number into a text representation with the given radix (base).
 */
public class NumberToBase extends BaseFunction {
    public NumberToBase() {
        super(1);
        name = "Base";
        syntax = "Base(number,radix,min_length)";
        description = "Converts a number into a text representation with the given radix (base)." ;
        paramCount = 2;
        paramNames = new String[]{"Number","Radix","Min_length"};
        paramDescriptions = new String[]{
                "is the base number, any integer number greater than or equal 0 and less than 2^53.",
                "is the base number, any integer number from 2 to 16 inclusive.",
                "Optional.The minimum length of the returned string. Must be an integer greater than or equal to 0."};
        paramTypes = new String[]{"number", "number","number"};
        category = "Math & Trig";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConstant() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // At least two arguments are required, and the third is optional.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for BASE()", 1);

        Object x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object y = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0];

        Object[] rtn = checkErrors(x, y);
        if (rtn != null)
            return rtn;

        Object z = null ;
        if (children.size() > 2) {
            z = getChild(2).evaluateNonEmpty(topNode, nodeStack, locale)[0];
            // The third argument, when present, must be a Number, or the result is #VALUE!.
            if (!(z instanceof Number))
                return new Object[]{"#VALUE!"};
        }

        if ((x instanceof Number) && (y instanceof Number)) {
            // longValue drops any fraction, so 10.7 is converted as 10.
            long n = ((Number) x).longValue();
            // The upper limit is 2^53 = 9007199254740992, and n must be below it.
            long upperBound = (long) Math.pow(2,53);
            long base = ((Number) y).longValue();
            long minlen = 1 ;
            if (z != null) {
                minlen  = ((Number) z).intValue();
            }
            // A minimum length of 0 is allowed, and then no padding is added.
            if ((n >= 0) && (n < upperBound) && (base >= 2) && (base <= 16) && (minlen >= 0)){
                String res = Long.toString(n, (int) base);
                // pad with leading zeros up to the minimum length
                minlen -= res.length();
                // For example, Base(10, 2, 8) gives "1010", and 8 − 4 = 4 zeros make "00001010".
                // Digits above 9 come out lower case, so 255 in base 16 is "ff".
                while (minlen-- > 0){
                    res = "0"+res;
                }
                return new Object[]{res};
            }
            else return new Object[]{"#NUM!"};
        } else
            return new Object[]{"#VALUE!"};
    }
}
