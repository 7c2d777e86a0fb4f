/*
 * Holds a numeric constant as a double and returns it as a one-element result.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

public class NumberLiteral extends ValueToken {

    public String text;
    double value;

    public NumberLiteral(Double value) {
        this.value = value;
    }

    /**
     * Double.parseDouble throws NumberFormatException for text that is not a number; the text is
     * kept as given.
     */
    public NumberLiteral(String text) {
        this.text = text;
        this.value = Double.parseDouble(text);
    }

    @Override
    public void numericValue() {
        // Flips the sign in place, so two calls restore the value. The text field is left
        // unchanged, while toString shows the flipped value.
        value = -value;
    }

    @Override
    public boolean isRange() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] nodes, Locale locale) {
        return new Object[]{value};
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }

}
