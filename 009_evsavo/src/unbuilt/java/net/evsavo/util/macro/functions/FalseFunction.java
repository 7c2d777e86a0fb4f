package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * false function - returns FALSE (as FALSE).
 *
 */
public class FalseFunction extends MacroFunction {
    /**
     * macro constructor.
     */
    public FalseFunction() {
        super(1);

        name = "FALSE";
        syntax = "FALSE()";
        description = "Returns the logical value FALSE.";
        paramCount2 = 0;
        paramNames = new String[]{};
        paramDescriptions = new String[]{};
        paramTypes = new String[]{};
        category = "Logical";
    }


    @Override
    public boolean isVolatile() {
        return true;
    }


    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
        // No argument is read or evaluated, so any arguments given are ignored and the result
        // never varies.
        return new Object[]{false};
    }
}
