package net.evsavo.util.macro.functions;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

/**
 * A numeric literal held as a BigDecimal.
 */

public class NumberLiteral2 extends ValueToken {

    /**
     * Set only by the String constructor, and null when built from a BigDecimal. Concatenate reads
     * it.
     */
    public String text;
    BigDecimal value;

    /**
     * Creates a new NumberLiteral2 object.
     *
     * @param value
     */
    public NumberLiteral2(final BigDecimal value) {
        this.value = value;
        // Rebuilt from the string form, so the field gets a new instance with the same value and
        // scale.
        this.value = new BigDecimal(value.toString());
    }

    public NumberLiteral2(String text) {
        this.text = text;
        // Text that is not a valid decimal makes the BigDecimal constructor throw
        // NumberFormatException.
        value = new BigDecimal(text);
    }

    public void numericValue() {
        // Flips the sign in place on each call. text keeps the original source.
        value = value.negate();
    }

    /**
     * This function is true if the token is a reference (i.e. +A1 is an Expression[ValueToken[A1], PlusToken]) instead of
     * just an Expression[ValueToken[+A1]].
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
        return new Object[]{value};
    }

    public String toString() {
        return value.toString();
    }
}
