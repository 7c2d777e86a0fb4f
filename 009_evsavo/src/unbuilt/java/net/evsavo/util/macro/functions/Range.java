package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * Range function.
 */
public class Range extends MacroFunction {
    public Range() {
        super(1);
        name = "RANGE";
        syntax = "RANGE(object1,object2,....)";
        description = "Returns an array of objects.";

        paramCount2 = -255;
        paramNames = new String[]{"Object"};
        paramDescriptions = new String[]{"is a Range holding one or more object data."};
        paramTypes = new String[]{"Object"};
        category = "Custom";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }


    /**
     * Computes this macro function for the given parameters.
     *
     * @param n    data node for current row.
     * @param node array of data nodes for the other tables.
     * @return the value of the function for the current row.
     * @throws net.evsavo.env.EquationException
     *          if a runtime error happens.
     */
    @Override
    Object[] compute(DataSourceNode n, DataSourceNode[] node, Locale defLocale) throws EquationException {

        // evaluate each parameter, then evaluate leading string or integer values as expressions

        Object[] objectArray = new Object[arguments.size()];

        // this is the array we will pass back
        for (int i = 0; i < objectArray.length; i++) {
            // Only the first value of each argument is kept.
            objectArray[i] = getArgument(i).evaluate(n, node, defLocale)[0];
        }


        // With no arguments the result is an empty array.
        if (objectArray.length == 0)
            return new Object[0];

        for (int i = 0; i < objectArray.length; i++) {
            // Values are unboxed before the type test below.
            objectArray[i] = EvsavoWrapper.unbox(objectArray[i]); // unbox the values
        }

        // look for normal expressions that need to be calculated
        for (int i = 0; i < objectArray.length; i++) {
            // Only the leading run of String or Integer values is re-evaluated as expressions. The
            // first other value stops the scan, so in ("a", 2.5, "b") only "a" is re-evaluated.
            if (!(objectArray[i] instanceof String) && !(objectArray[i] instanceof Integer))
                break;
            Object[] ans = MacroEvaluator.createToken(objectArray[i].toString(), true, false).evaluate(n, node, defLocale);
            // An empty evaluation result leaves the original value in place.
            if (ans.length >= 1)
                objectArray[i] = ans[0];
        }

        // The result holds one element per argument, not a single nested array.
        return objectArray;


    }

}
