package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

/**
 * Boolean literal (TRUE or FALSE).
 */

public class BooleanLiteral extends ValueToken {
    boolean value;

    public BooleanLiteral(boolean value) {
        this.value = value;
    }

    /**
     * This function is true if the token is a reference (i.e. +A1 is an Expression[ValueToken[A1], PlusToken]) instead of just an
     * Expression[ValueToken[+A1]].
     *
     * @return true if range.
     */
    public boolean isRange() {
        // Always reports true.
        return true;
    }

    /**
     * Used by children to make calculation.
     *
     * @param currRow
     * @param nextRows
     * @param locale
     * @return the computed value. Can not return null - if no error but value is null, then return an object[0].
     */
    Object[] compute(DataSourceNode currRow, DataSourceNode[] nextRows, Locale locale) {
        // Returns the shared Boolean constants rather than new instances.
        return new Object[]{value ? Boolean.TRUE : Boolean.FALSE};
    }

    public String toString() {
        // Prints lowercase, unlike the TRUE/FALSE spelling in the class comment.
        if (value)
            return "true";
        else
            return "false";
    }
}
