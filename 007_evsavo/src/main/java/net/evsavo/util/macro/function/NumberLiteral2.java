/*
 * Holds a whole-number literal as a long and returns it as a one-element result when evaluated.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

public class NumberLiteral2 extends ValueToken {
    public String text;
    long value;

    public NumberLiteral2(Long val) {
        this.value = val;
    }

    public NumberLiteral2(String val) {
        text = val;
        // Long.parseLong throws NumberFormatException for text that is not a plain integer within
        // the long range.
        value = Long.parseLong(val);
    }

    @Override
    public void asNumber() {
        // asNumber negates the stored value in place. text keeps the parsed string, while toString
        // prints the negated value.
        value = -value;
    }

    @Override
    public boolean isVariable() {
        return true;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) {
        return new Object[]{value};
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

}
