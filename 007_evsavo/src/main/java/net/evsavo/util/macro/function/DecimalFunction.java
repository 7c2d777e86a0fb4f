package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Converts a text representation of a number in a given base into a decimal number.
 */
public class DecimalFunction extends BaseFunction {

    public DecimalFunction() {
        super(1);
        name = "DECIMAL";
        syntax = "DECIMAL(text,radix)";
        description = "Converts a text representation of a number in a given base into a decimal number.";

        paramCount = 2;
        paramNames = new String[]{"Text", "Radix"};
        paramDescriptions = new String[]{"is a text representation of a number in a given base,string length of Text must be less than or equal to 255 characters.", "is the base number, any integer number from 2 to 36 inclusive."};
        paramTypes = new String[]{"text", "number"};
        category = "Math & Trig";
    }

    /**
     * DECIMAL can be pre-evaluated.
     */
    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Evaluate the DECIMAL formula.
     *
     * @param topNode top node. Should be the root of the XML.
     * @param nodeStack the node stack with the last node the one we want to get the fields of.
     * @param locale locale.
     * @return the resulting value
     * @throws EquationException thrown if invalid format
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Extra arguments are accepted but ignored; only the first two are read.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for DECIMAL()", 1);

        Object x = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        Object y= getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0];

        // A non-null result from checkErrors is returned as is, before any type check.
        Object[] rtn = checkErrors(x,y);
        if (rtn != null)
            return rtn;

        // A number is parsed through its toString form, e.g. Integer 101 with radix 2 gives 5.
        if ((!(x instanceof String) && !(x instanceof Number)) || !(y instanceof Number))
            return new Object[] {"#VALUE!"};

        String s = x.toString();
        long base = ((Number)y).longValue();
        // Radix 2 to 36 matches the range Long.valueOf accepts.
        if (s.length() == 0 || s.length() > 255 || base < 2 || base > 36) {
            return new Object[] {"#NUM!"};
        }


        // For example, ("FF", 16) gives 255. Digits invalid for the radix or values beyond the
        // long range give #NUM!.
        try {
            return new Object[] {Long.valueOf(s, (int)base)};
        } catch (NumberFormatException e) {
            return new Object[] {"#NUM!"};
        }
    }

}
