package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.EvsavoEventHandler;

/**
 * GETTOTAL function - returns the value of a running total.
 *
 */
public class GetTotalFunction extends MacroFunction {
    /** macro constructor. */
    public GetTotalFunction() {
        super(1);

        name = "GETTOTAL";
        syntax = name + "(key)";
        description = "Get number of running total.";
        paramNames = new String[]{"Key"};
        paramDescriptions = new String[]{"the name of the running total you want to return"};
        paramTypes = new String[]{"text"};
        paramCount2 = paramNames.length;
        category = "Statistical";
    }

    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
        int count = getArgumentCount();
        // Exactly one argument is accepted; any other count throws.
        if (count != this.paramCount2)
            throw new EquationException("Missing parameter for " + name + "()", 1);

//need the good error codes here?
        List<Object> parms = new ArrayList<Object>(count);
        // Arguments are evaluated in order, and the first null or error result is returned at
        // once.
        for (int i = 0; i < count; i++) {
            Object[] obj1 = getArgument(i).evaluate(node, extraNodes, locale);
            if (obj1 == null || obj1[0] == null)
                return new Object[]{"#N/A"};    //or #VALUE ???
            Object[] ret1 = checkError(obj1[0]);
            if (ret1 != null)
                return ret1;
            parms.add(i, obj1[0]);
        }

        String key = parms.get(0).toString();
        Number total = Integer.valueOf(0);
		if (macroState != null) {
			EvsavoEventHandler handler = macroState.getEventHandler();
			if (handler != null) {
				Object score = handler.getData(key);
				// The stored object must be a Number; the cast throws ClassCastException
				// otherwise.
				if (score != null)
					total = (Number)score;
			}
    	}
        return new Object[]{total};
    }
}
