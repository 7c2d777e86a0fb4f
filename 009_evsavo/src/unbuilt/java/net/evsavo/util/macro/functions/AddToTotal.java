package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;
import net.evsavo.xmlreport.EvsavoEventHandler;

/**
 * Adds the specified value to the running total kept under the specified key. Returns the new total when returnTotal
 * is set, otherwise an empty string.
 */

public class AddToTotal extends MacroFunction {
    protected boolean returnTotal; // If true, the new total is returned instead of an empty string

    public AddToTotal() {
        super(1);
        returnTotal = false;
        name = "ADDTOTAL";
        syntax = name + "(number, key)";
        description = "Adds number to running total.";
        paramNames = new String[]{"Number", "Key"};
        paramDescriptions = new String[]{"the number you want to add to the running total", "the name of the running total to use"};
        paramTypes = new String[]{"number", "text"};
        paramCount2 = paramNames.length;
        category = "Statistical";
    }

    /**
     * Used by children to make calculation.
     *
     * @param currRow
     * @param nextRows
     * @param locale
     * @return the computed value. Can not return null - if no error but value is null, then return an object[0].
     */
    Object[] compute(DataSourceNode currRow, DataSourceNode[] nextRows, Locale locale) throws EquationException {
        // Both the number and the key are required, so the argument count must equal paramCount2,
        // which is 2.
        int numParams = getArgumentCount();
        if (numParams != this.paramCount2)
            throw new EquationException("Missing parameter for " + name + "()", 1);

        ArrayList<Object> alist = new ArrayList<>();
        Object o;
        Object[] oa;
        Object[] retrunValue;
        for (int index = 0; index < numParams; index++) {
            Expression expr = getArgument(index);
            oa = expr.evaluate(currRow, nextRows, locale);
            // A null or empty argument is stored as 0. A missing number adds nothing, and a
            // missing key becomes the key "0".
            if (oa == null || oa.length == 0 || oa[0] == null) {
                alist.add(index, 0);
            } else {
                // An error value in either argument is returned as is, and the stored total is
                // left unchanged.
                retrunValue = checkError(oa[0]);
                if (retrunValue != null)
                    return retrunValue;
                o = oa[0];
                alist.add(index, o);
            }
        }

        // Both arguments go through toString, so the number is re-parsed from its text form and
        // the key is whatever the value prints as.
        Number number = NumberUtil.parse(alist.get(0).toString());
        String key = alist.get(1).toString();
        // The running total starts at 0 when nothing is stored under the key yet.
        Number ret = NumberUtil.normalize(0);
        // Without a macro state or an event handler nothing is stored, and the returned total
        // stays 0. For example, ADDTOTAL(5,"a") then gives 0 when returnTotal is set.
        if (macroState != null) {
            EvsavoEventHandler eventHandler = macroState.getEventHandler();
            if (eventHandler != null) {
                Object val = eventHandler.getData(key);
                // A non-numeric value stored under the key is overwritten, not added to.
                if (val instanceof Number) ret = (Number) val;
                // Add the new value
                ret = NumberUtil.add3(ret, number);
                // Store the new total on the eventHandler
                eventHandler.setData(key, ret);
            }
        }
        // Return the total
        if (returnTotal) {
            return new Object[]{ret};
        } else {
            return new Object[]{""};
        }
    }
}
