package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns true if the first string contains the second string; otherwise, returns false.
 */

public class Contains extends MacroFunction {
    public Contains() {
        super(1);
        name = "CONTAINS";
        syntax = "CONTAINS(within_text,find_text)";
        description = "Returns whether one text string contains another text string.";
        paramCount2 = 2;
        paramNames = new String[]{"Within_text", "Find_text"};
        paramDescriptions =
                new String[]{"is the text containing the text you want to find.", "is the text you want to find."};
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
        // Both texts are read; at least one argument must be present.
        if (arguments.size() == 0)
            throw new EquationException("Missing parameter for contains()", 1);

        // get first parameter
        Expression expr = getArgument(0);
        Object[] oa = expr.evaluate(currRow, nextRows, locale);

        if ((oa == null) || (oa[0] == null)) // no data
            return new Object[]{"#N/A"};

        // Values are compared as their string forms, so CONTAINS(1234, 23) is TRUE.
        String o1 = oa[0].toString();

        // get second parameter
        expr = getArgument(1);
        oa = expr.evaluate(currRow, nextRows, locale);

        if ((oa == null) || (oa[0] == null)) // no data
            return new Object[]{"#N/A"};

        String o2 = oa[0].toString();

        // The search is case-sensitive. Empty find text is always found, since indexOf("") is 0.
        return new Object[]{o1.indexOf(o2) != -1 ? Boolean.TRUE : Boolean.FALSE};
    }
}
