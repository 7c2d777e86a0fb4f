/*
 * Holds a literal text value as an expression token; evaluating it returns that text as a
 * one-element array, and toString gives back the same text unchanged.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

/**
 * A string constant (e.g. "abc").
 *
 */
public class StringConstant extends ValueToken {
    public String value;

    public StringConstant(final String val) {
        super();
        value = val;
    }

    /**
     * @return always true.
     */
    @Override
    public boolean isVariable() {
        return true;
    }

    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, Locale locale) {
        return new Object[]{value};
    }

    @Override
    public String toString() {
        return value;
    }
}
