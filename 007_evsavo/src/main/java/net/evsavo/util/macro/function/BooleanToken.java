/*
 * BooleanToken holds a fixed true or false. Evaluating it returns the matching shared Boolean
 * instance, and toString prints it in lower case.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;

public class BooleanToken extends ValueToken {
    boolean value;

    public BooleanToken(boolean val) {
        value = val;
    }

    @Override
    public boolean isVariable() {
        return true;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) {
        return new Object[]{value ? Boolean.TRUE : Boolean.FALSE};
    }

    @Override
    public String toString() {
        if (value)
            return "true";
        else
            return "false";
    }
}
