package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * IfError function - returns the second param if the first one results in an error.
 *
 */
public class IfErrorFunction extends MacroFunction {
    /**
     * macro constructor.
     */
    public IfErrorFunction() {
        super(1);

        name = "IFERROR";
        syntax = name + "(value, value_if_error)";
        description = "The function tests if an initial supplied value returns an error, and if so, returns a second supplied argument; Otherwise the function returns the initial value.";
        paramNames = new String[]{"value","value_if_error"};
        paramDescriptions = new String[]{"The initial value or expression that should be tested." ,"The value or expression to be returned if the supplied value argument returns an error."};
        paramTypes = new String[]{"any" , "any"};
        paramCount2 = paramNames.length;
        category = "Logical";
    }

    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
        

        Object[] parms = null;
        try {
			parms = (Object[]) this.getArgument(0).evaluate(node, extraNodes, locale);
		    // Only a one-element result is tested for an error; a multi-value result is passed on
		    // even if its first value is an error.
		    if (parms == null || (parms.length == 1 && checkError(parms[0]) != null)) 
		        parms = (Object[]) this.getArgument(1).evaluate(node, extraNodes, locale);
		} catch (Exception e) {
			// Any exception in the try block, including one raised while evaluating the fallback,
			// leads to evaluating the second argument here. A failure here propagates to the
			// caller.
			parms = (Object[]) this.getArgument(1).evaluate(node, extraNodes, locale);
		}
        
        // Only the first value is returned, so a multi-value result is cut to one element.
        return new Object[]{parms[0]};
    }
}
