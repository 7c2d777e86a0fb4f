/*
 * ADDTOTAL adds a number to a running total kept in the event handler under a text key. Both
 * arguments are evaluated first, and any error value is returned at once. The sum is computed from
 * the stored value plus the number, then written back under the same key. The call returns the new
 * total when returnResult is set, and an empty string otherwise.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtils;
import net.evsavo.xmlreport.EvsavoEventHandler;

/**
 * Adds a value to a global accumulator, and optionally returns the current
 * total.
 *
 * @see net.evsavo.xmlreport.EvsavoEventHandler
 */
public class AddToTotal extends BaseFunction {
    /** true to return the running total instead of an empty string. */
    protected boolean returnResult = false;

    /** Ctor. */
    public AddToTotal() {
        super(1);
        name = "ADDTOTAL";
        syntax = name + "(number, key)";
        description = "Adds number to running total.";
        paramNames = new String[]{"Number", "Key"};
        paramDescriptions = new String[]{"the number you want to add to the running total", "the name of the running total to use"};
        paramTypes = new String[]{"number", "text"};
        paramCount = paramNames.length;
        category = "Statistical";
    }

    /** {@inheritDoc} */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // The count must equal paramCount, which is 2 here. One argument or three both raise the
        // missing-parameter error.
        int numberOfParameters = childCount();
        if (numberOfParameters != paramCount)
            throw new EquationException("Missing parameter for " + name + "()", 1);

        // evaluate parameters - check all for errors
        ArrayList<Object> values = new ArrayList<Object>();
        for (int i = 0; i < numberOfParameters; i++) {
            Object[] parameter = getChild(i).evaluateNonEmpty(topNode, nodeStack, locale);
            // A missing or null argument becomes the integer 0, so ADDTOTAL() with an empty number
            // adds nothing.
            if ((parameter == null) || (parameter.length == 0) || (parameter[0] == null))
                values.add(i, 0);
            else {
                Object[] rtn = checkError(parameter[0]);
                if (rtn != null)
                    return rtn;
                values.add(i, parameter[0]);
            }
        }

        // The number is parsed from the string form, so a Number and numeric text are both
        // accepted, and a defaulted 0 parses from "0".
        Number numberParameter = NumberUtils.parse(values.get(0).toString());
        String keyParameter = values.get(1).toString();

        Number result = NumberUtils.normalize(0); // will only be updated if macroState!=null && event!=null
        if (macroState != null) {
            EvsavoEventHandler eventHandler = macroState.getEventHandler();
            if (eventHandler != null) {
                Object data = eventHandler.getData(keyParameter);
                // A stored value that is not a Number is ignored, and adding starts from 0.
                if (data instanceof Number)
                    result = (Number) data;

                result = NumberUtils.add2(result, numberParameter);

                // The sum is written back so the next call with the same key builds on it. For
                // example, a stored 5 plus 3 stores 8.
                eventHandler.setData(keyParameter, result);
            }
        }

        // returnResult defaults to false, so plain ADDTOTAL only updates state and yields "".
        if (returnResult)
            return new Object[]{result};
        return new Object[]{""};
    }
}
