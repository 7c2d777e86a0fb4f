package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Joins several text strings into one text string.
 */

public class Concatenate extends MacroFunction {
    public Concatenate() {
        super(1);
        name = "CONCATENATE";
        syntax = "CONCATENATE(text,text)";
        description = "Joins two or more text strings into one string.";
        // Two parameters are declared, but compute joins every argument it is given.
        paramCount2 = 2;
        paramNames = new String[]{"Text", "Text"};
        paramDescriptions = new String[]{"is the first text string", "is the second text string."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    /**
     * Returns true if this function depends on anything that might change, such as the date or a random number, such that it
     * must be recalculated each time it is used.
     *
     * @return boolean
     */
    public boolean isVolatile() {
        return false;
    }

    /**
     * Used by children to make calculation.
     *
     * @param currRow
     * @param nextRows
     * @param locale
     * @return the computed value. Can not return null - if no error but value is null, then return an object[0].
     */
    Object[] compute(DataSourceNode currRow, DataSourceNode[] nextRows, Locale locale) throws EquationException {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < arguments.size(); i++) {
            Expression expr = getArgument(i);

            // A literal number token contributes its original source text.
            String literal = literalText(expr);
            // A number literal contributes its text as written rather than its computed value, so
            // the digits are not re-formatted.
            if (literal != null) {
                ret.append(literal);
                continue;
            }

            Object[] co = expr.evaluate(currRow, nextRows, locale);
            // A null result or null first value from any argument replaces the whole result with
            // #N/A.
            if ((co == null) || (co[0] == null)) // no data
                return new Object[]{"#N/A"};

            // Every value of a multi-valued argument is appended, with no separator.
            for (Object o : co)
                ret.append(o.toString());
        }
        return new Object[]{ret.toString()};
    }

    /** Returns the original literal source text for a number token, or null if not a number literal. */
    private static String literalText(Expression expr) {
        if (expr instanceof NumericLiteral)
            return ((NumericLiteral) expr).source;
        if (expr instanceof NumberLiteral)
            return ((NumberLiteral) expr).text;
        // A NumberLiteral2 built from a BigDecimal has null text, so it falls through and is
        // evaluated instead.
        if (expr instanceof NumberLiteral2)
            return ((NumberLiteral2) expr).text;
        return null;
    }
}
