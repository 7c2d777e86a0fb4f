/*
 * Stands for a missing argument: it evaluates to a one-element array holding null and renders as
 * nothing.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

/**
 * Placeholder for an omitted argument, which prints as an empty string.
 */
public class EmptyToken extends Token {

    public EmptyToken() {
        super(0);
    }

    @Override
    Object[] evaluate(final DataSourceNode topNode, final DataSourceNode[] nodeStack, final Locale locale) {
        // Yields a single null; the statistical functions skip empty arguments, so they don't
        // count toward the result.
        return new Object[]{null};
    }

    @Override
    public String toString() {
        // Returning an empty string means the omitted argument adds no text when the token is
        // printed.
        return "";
    }
}
