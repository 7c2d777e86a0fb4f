/*
 * Holds a whole number, either given as a Long or parsed from text, and evaluates to it as a
 * single-element array.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

public class NumericLiteral extends ValueToken {

    public NumericLiteral(Long number)
    {
        // Unboxing a null Long throws NullPointerException; source stays null with this
        // constructor.
        value = number;
    }

    public NumericLiteral(String number)
    {
        source = number;
        // Text such as "1.5", or a value beyond the long range, makes parseLong throw
        // NumberFormatException.
        value = Long.parseLong(number);
    }

    public String source;
    long value;

    @Override
    public void numericValue()
    {
        // Flips the sign in place, so two calls restore the value; toString shows the change, but
        // source does not.
        value = -value;
    }

    @Override
    public boolean isRange()
    {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parentNodes, Locale locale)
    {
        return new Object[]{Long.valueOf(value)};
    }

    @Override
    public String toString()
    {
        return Long.toString(value);
    }
}
