/*
 * RANGE evaluates each argument in order and applies EvsavoWrapper.unbox to the array of results.
 * Then, starting from the first argument, each String or Integer value is parsed as a macro
 * expression and replaced by its value. This stops at the first value of any other type. The array
 * is returned directly, so it has one entry per argument.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;

/**
 * return the [series of] object[s] in an array
 */
public class RangeFunction extends MacroFunction {
    /**
     * default construction
     */
    public RangeFunction() {
        super(1);
        this.name = "RANGE";
        this.syntax = "RANGE(object1,object2,....)";
        this.description = "Returns an array of objects.";
        this.paramCount = -255;
        this.paramNames = new String[]{"Object"};
        this.paramDescriptions = new String[]{"is a Range holding one or more object data."};
        this.paramTypes = new String[]{"Object"};
        this.category = "Custom";
    }

    @Override
    public boolean isEvaluatedEagerly() {
        return true;
    }

    @Override
    Object evaluate(DataSourceNode topNode, DataSourceNode nodeStack[], Locale locale, ReportProperties properties) throws EquationException {
        // With no arguments the result is an empty array.
        Object data[] = new Object[parameters.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = getToken(i).evaluate(topNode, nodeStack, locale, properties);
        }
        EvsavoWrapper.unbox(data);
        // leading String or Integer values are parsed and evaluated as expressions
        for (int i = 0; i < data.length; i++) {
            // Only the leading run of values is re-parsed: once a value that is neither String nor
            // Integer is met, any later strings are returned unchanged.
            if (data[i] instanceof String || data[i] instanceof java.lang.Integer) {
                // An Integer is turned into its text before parsing. The value that comes back
                // replaces the entry as-is, even if it is itself a String.
                MacroToken tempToken = MacroEvaluator.createToken(data[i].toString(), true, false, properties);
                Object tempValue = tempToken.evaluate(topNode, nodeStack, locale, properties);
                data[i] = tempValue;
            } else {
                break;
            }
        }
        return data;
    }
}
