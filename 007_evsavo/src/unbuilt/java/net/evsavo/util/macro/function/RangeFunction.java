/*
 * Evaluates every argument in order and keeps the first value of each, then unwraps EvsavoWrapper
 * values. After that, each leading String or Integer value is replaced by the first result of a
 * macro token built from its text. Values after the first one that is neither type are returned as
 * evaluated.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * RANGE returns its evaluated arguments as one array, one element per argument, with
 * EvsavoWrapper values unwrapped.
 */
public class RangeFunction extends BaseFunction {
    public RangeFunction() {
        super(1);
        name = "RANGE";
        syntax = "RANGE(object1,object2,....)";
        description = "Returns an array of objects.";
        paramCount = -255;
        paramNames = new String[]{"Object"};
        paramDescriptions = new String[]{"is a Range holding one or more object data."};
        paramTypes = new String[]{"Object"};
        category = "Custom";
    }

    @Override
    public boolean isConstant() {
        return true;
    }


    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {

        Object[] data = new Object[children.size()];
        for (int index = 0; index < data.length; index++) {
            data[index] = getChild(index).evaluateNonEmpty(topNode, nodeStack, locale)[0];
        }

        // With no arguments, an empty array is returned before any unwrapping.
        if (data.length == 0) {
            return new Object[0];
        }

        // replace any EvsavoWrapper with the value in it.
        for (int ind = 0; ind < data.length; ind++) {
            data[ind] = EvsavoWrapper.unbox(data[ind]);
        }

        // leading string or integer values are evaluated again as macro expressions
        for (int index = 0; index < data.length && (data[index] instanceof String || data[index] instanceof Integer); index++) {
            Token tempToken = MacroEvaluator.createToken(data[index].toString(), true, false);
            Object[] tempValue = tempToken.evaluateNonEmpty(topNode, nodeStack, locale);

            // When the new token yields no values, the original value stays in place.
            if (tempValue.length >= 1) {
                data[index] = tempValue[0];
            }
        }

        return data;
    }
}
