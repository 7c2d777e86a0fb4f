/*
 * Implements TRUE, a function with no parameters that returns Boolean.TRUE.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns the logical value TRUE.
 */
public class TrueFunction extends MacroFunction {

    public TrueFunction() {
        super(1);
        this.name = "TRUE";
        this.syntax = this.name + "()";
        this.description = "Returns the logical value TRUE.";
        this.paramCount2 = 0;
        this.paramNames = new String[] { };
        this.paramDescriptions = new String[] { };
        this.paramTypes = new String[] { };
        this.category = "Logical";
    }

    /**
     * Volatile functions are not required to have valid arguments, and this compute reads none at
     * all.
     */
    @Override
	public boolean isVolatile() {
        return true;
    }

    Object[] compute(DataSourceNode focus, DataSourceNode[] allNodes, Locale locale) throws EquationException
	{
		// Any arguments that are supplied are never evaluated.
		return new Object[] {Boolean.TRUE};
	}
}
