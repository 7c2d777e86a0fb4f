package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * IsNumber function - returns true if parm is a number.
 *
 */
public class IsNumberFunction extends MacroFunction {
    /**
     * macro constructor.
     */
    public IsNumberFunction() {
        super(1);

        name = "ISNUMBER";
        syntax = "ISNUMBER(ANY)";
        description = "Returns the logical value TRUE if value is a number; otherwise, it returns FALSE.";
        paramCount2 = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is a value number or string."};
        paramTypes = new String[]{"number"};
        category = "Logical";
    }


    @Override
    public boolean isVolatile() {
        return true;
    }


    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for ISNUMBER()", 1);

        // There is no checkError step, so an error value such as "#VALUE!", a null, a Boolean or
        // numeric text such as "12" all give FALSE rather than passing an error through. Only the
        // first value of a multi-value result is inspected.
        Object obj1 = getArgument(0).evaluate(node, extraNodes, locale)[0];
        if (obj1 instanceof Number)
           return new Object[]{true};
        else
            return new Object[]{false};
    }
}
