package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Returns the logical value FALSE.
 */
public class FalseFunction extends BaseFunction {
    /**
     * This function takes no parameters, so every parameter array is empty and paramCount is 0.
     */
    public FalseFunction() {
        super(1);
        name = "FALSE";
        syntax = "FALSE()";
        description = "Returns the logical value FALSE.";
        paramCount = 0;
        paramNames = new String[]{};
        paramDescriptions = new String[]{};
        paramTypes = new String[]{};
        category = "Logical";
    }

    /**
     * Is the isVariable the same for every subclass type? If so, then we should cache that data. Note that the database
     * value variables will be ignored.
     * <p/>
     * If false then no child can return isVariable as true, and we can cache the value returned from evaluate.
     */
    @Override
    public boolean isConstant() {
        // The result never depends on the data source, so it is reported as constant.
        return true;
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
        // Children are never evaluated; the shared Boolean.FALSE instance is always returned.
        return new Object[]{Boolean.FALSE};
    }
}
