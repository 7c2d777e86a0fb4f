package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns an array of objects (doubles, longs, or dates) that are passed in.
 */
public class RangeFunction extends BaseFunction {

    /**
     * Create a new function.
     */
    public RangeFunction() {
        super(1);

        name = "RANGE";
        syntax = name + "(object1,object2,....)";
        description = "Returns an array of objects.";
        paramCount = -255;

        paramNames = new String[] {"Object"};
        paramDescriptions = new String[] {"is a Range holding one or more object data."};
        paramTypes = new String[] {"Object"};

        category = "Custom";
    }

    /**
     * variadic functions can take any number of arguments.
     * @return true if it is variadic.
     */
    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
    {
        // One slot per argument; only the first value of each evaluated argument is kept.
        Object[] data = new Object[tokens.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = getToken2(i).evaluate(topNode, nodeStack, locale, properties)[0];
        }
        // Values are unboxed before the type test below, so it sees the unboxed values.
        EvsavoWrapper.unbox(data);

        // leading string or integer values are evaluated as macros themselves
        for (int i = 0; i < data.length; i++) {
            // Only the leading run is reparsed. The first value that is neither String nor Integer
            // stops it, so later strings stay literal.
            if (data[i] instanceof String || data[i] instanceof Integer) {
                Token tempToken = MacroEvaluator.createToken(data[i].toString(), true, false, properties);
                Object[] tempValue = tempToken.evaluate(topNode, nodeStack, locale, properties);
                // If the reparsed macro yields nothing, the original value is kept.
                if (tempValue.length >= 1) {
                    data[i] = tempValue[0];
                }
                continue;
            }
            break;
        }

        // The whole array is returned as one value.
        return new Object[] {data};
    }
}
