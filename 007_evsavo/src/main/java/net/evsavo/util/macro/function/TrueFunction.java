/*
 * Implements the zero-argument TRUE macro function, which always evaluates to Boolean.TRUE without
 * reading children, the data source or the locale.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * returns logical operator "true".
 *
 */
public class TrueFunction extends BaseFunction {
    public TrueFunction() {
        super(1);
        name = "TRUE";
        syntax = "TRUE()";
        description = "Returns the logical value TRUE.";
        paramCount = 0;
        paramNames   = new String[] {};
        paramDescriptions = new String[] {};
        paramTypes = new String[] {};
        category = "Logical";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConstant() {
        // Reports the token as constant because evaluate ignores every input, so its result never
        // changes.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        return new Object[] {Boolean.TRUE};
    }

}
