package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Return test value or return alt value if test is error.
 */
public class IfErrorFunction extends BaseFunction {
    public IfErrorFunction() {
        super(1);
        name = "IFERROR";
        syntax = name + "(value, value_if_error)";
        description = "The function tests if an initial supplied value returns an error, and if so, returns a second supplied argument; Otherwise the function returns the initial value.";
        paramNames = new String[]{"value", "value_if_error"};
        paramDescriptions = new String[]{"The initial value or expression that should be tested.", "The value or expression to be returned if the supplied value argument returns an error."};
        paramTypes = new String[]{"any", "any"};
        // paramCount comes from paramNames, which gives 2. evaluate does not check it.
        paramCount = paramNames.length;
        category = "Logical";
    }

    /**
     * Evaluate the function and return the result.
     *
     * @param topNode   the node in the data source we are currently "pointing" to at the top-most level (-1).
     * @param nodeStack the node in the data source we are currently "pointing" to, for each level.
     * @param locale    the local for the translated text.
     * @return the value. A Object[] is returned as some return sets (i.e. for a database).
     * @throws EquationException
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        Object[] value;

        try {
            value = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
            // The error test applies only to a single-value result. A null result also selects the
            // fallback, while results with several values pass through unchecked.
            if ((value == null) || ((value.length == 1) && (checkError(value[0]) != null))) {
                value = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
            }
        } catch (Exception ex) {
            // Any exception from the first parameter selects the fallback. The fallback is
            // evaluated outside the try, so its own exceptions propagate.
            value = getChild(1).evaluateNonEmpty(topNode, nodeStack, locale);
        }


        // Only the first value of the chosen result is returned.
        return new Object[]{value[0]};
    }
}
