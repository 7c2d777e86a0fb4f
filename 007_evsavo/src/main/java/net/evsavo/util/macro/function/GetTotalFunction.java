package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.EvsavoEventHandler;

/**
 * Get the value for a running total.
 */
public class GetTotalFunction extends BaseFunction {
    public GetTotalFunction() {
        super(1);
        name = "GETTOTAL";
        syntax = name + "(key)";
        description = "Get number of running total.";
        paramNames = new String[]{"Key"};
        paramDescriptions = new String[]{"the name of the running total you want to return"};
        paramTypes = new String[]{"text"};
        // paramCount comes from paramNames, so it is 1 and stays in step if parameters are added.
        paramCount = paramNames.length;
        category = "Statistical";
    }

    /**
     * Evaluate a function and return the result.
     *
     * @param topNode   the node in the data source we are currently "pointing" to at the top-most level (-1).
     * @param nodeStack the node in the data source we are currently "pointing" to, for each level.
     * @param locale    the local for the translated text.
     * @return the value. A Object[] is returned as some return sets (i.e. for a database).
     * @throws EquationException
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        int numberOfParameters = childCount();
        // Exactly one parameter is required.
        if (numberOfParameters != paramCount)
            throw new EquationException("Missing parameter for " + name + "()", 1);

        ArrayList<Object> values = new ArrayList<Object>();
        for (int i = 0; i < numberOfParameters; i++) {
            Object[] parameter = getChild(i).evaluateNonEmpty(topNode, nodeStack, locale);
            // A null key gives "#N/A", and an error value is returned before any lookup.
            if ((parameter == null) || (null == parameter[0]))
                return new Object[]{"#N/A"};
            Object[] rtn = checkError(parameter[0]);
            if (rtn != null)
                return rtn;
            values.add(i, parameter[0]);
        }

        // This is 0 when there is no macro state, no event handler, or no data for the key.
        Number result = 0;
        // The key is the text form of the value, so Double 5.0 looks up "5.0", not "5".
        String keyParameter = values.get(0).toString();

        if (macroState != null) {
            EvsavoEventHandler eventHandler = macroState.getEventHandler();
            if (eventHandler != null) {
                Object data = eventHandler.getData(keyParameter);
                if (data != null) {
                    // The stored data must be a Number; any other type throws ClassCastException
                    // here.
                    result = (Number) data;
                }
            }
        }

        return new Object[]{result};
    }
}
