/*
 * Wraps fixed text as a token that evaluates to a one-element array of that text and prints as the
 * text itself.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

/**
 * A literal that keeps the text it was written as, and evaluates to that text.
 */
public class LiteralToken extends ValueToken {
    /**
     * The field is public and read on each call, so a later change shows in both evaluate and
     * toString.
     */
    public String text;

    public LiteralToken(final String text) {
        super();
        this.text = text;
    }

    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, final Locale locale) {
        return new Object[]{text};
    }

    @Override
    public String toString() {
        return text;
    }
}
