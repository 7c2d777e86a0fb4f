package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * If function - returns the second param if the first is TRUE, otherwise the third.
 *
 */
public class IfFunction extends MacroFunction {
    /**
     * macro constructor.
     */
    public IfFunction() {
        super(1);

        name = "IF";
        syntax = "IF(logical_test,value_if_true,value_if_false)";
        description = "Checks whether a condition is met, and returns one value if TRUE, and another value if FALSE.";
        paramCount2 = 3;
        paramNames = new String[]{"Logical_test", "Value_if_true", "Value_if_false"};
        paramDescriptions = new String[]{"is any value or expression that can be evaluated to TRUE or FALSE.", "is the value that is returned if Logical_test is TRUE.", "is the value that is returned if Logical_test is FALSE."};
        paramTypes = new String[]{"logical", "any", "any"};
        category = "Logical";
    }


    @Override
    public boolean isVolatile() {
        return false;
    }


    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
        // Argument counts are checked lazily: IF(TRUE, x) works without a third argument, while
        // IF(FALSE, x) throws.
        if (arguments.size() == 0)
            throw new EquationException("Missing parameter for if()", 1);

        // we only evalute the parameter we need - that way we can have null parameters etc without problems.
        Object[] parms = (Object[])this.getArgument(0).evaluate(node, extraNodes, locale);
        // No type conversion is done, so a condition such as the number 1 or the text "TRUE" gives
        // #N/A rather than being treated as true.
        if (parms == null || parms.length != 1 || parms[0] == null || !(parms[0] instanceof Boolean))
            return new Object[]{"#N/A"};
        if (((Boolean)parms[0]).booleanValue()) {
            if (arguments.size() < 2)
                throw new EquationException("Missing parameter for if()", 1);

            // A null first value from the chosen branch gives #N/A, so IF never returns null.
            parms = (Object[])this.getArgument(1).evaluate(node, extraNodes, locale);
            if (parms == null || parms[0] == null)
                return new Object[]{"#N/A"};
        }
        else {
            if (arguments.size() < 3)
                throw new EquationException("Missing parameter for if()", 1);

            parms = (Object[])this.getArgument(2).evaluate(node, extraNodes, locale);
            if (parms == null || parms[0] == null)
                return new Object[]{"#N/A"};
        }
        return new Object[]{parms[0]};
    }
}
