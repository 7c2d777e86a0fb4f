package net.evsavo.util.macro.functions;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * <p>
 * A VariableToken is a reference to a variable whose value is looked up in the data source.
 * </p>
 *
 */
public class VariableToken extends ValueToken {

    String variableName;

    /**
     * Creates a new token for the named variable.
     */
    public VariableToken(String varName) {
        variableName = varName;
    }


    /**
     * Returns true if this item will return a range of values, false if only one (or zero) values
     * will be returned.
     *
     * @return true cells are returned by this node.
     */
    @Override
    public boolean isRange() {
        // Always reports a range, so callers treat a variable as a list even when it yields a
        // single value.
        return true;
    }


    /**
     * Computes the value of running this function.
     * Bottleneck routine to do the work of a function call.
     *
     * @param xmlNode     one node in the array for us to work on.
     * @param listXmlNode the entire array we are working on.
     * @param locale      the locale of the daemon/end user.
     * @return the value. Can be a numeric, a date, or a String.
     * @throws net.evsavo.env.EquationException
     *          if there is a problem evaluating the equation.
     */
    @Override
    public Object[] compute(DataSourceNode xmlNode, DataSourceNode[] listXmlNode, Locale locale) throws EquationException {
        try {
            // The returned array is overwritten in place by the loop below.
            Object[] res = xmlNode.getVariableValue(variableName, listXmlNode, locale);

            // turn any nodes into datatypes
            for (int i = 0; i < res.length; i++) {
                res[i] = EvsavoWrapper.unbox(res[i]);
                // String, Integer and BigDecimal values are re-tokenised from their text and
                // evaluated, so the value takes the type of that token's result. Other types, such
                // as dates, are kept as unboxed.
                if (res[i] instanceof String || res[i] instanceof Integer || res[i] instanceof BigDecimal) {
                    Expression expr2 = MacroEvaluator.createToken(res[i].toString(), true, false);
                    Object[] res2 = expr2.evaluate(xmlNode, listXmlNode, locale);
                    // If the evaluation yields no results, the unboxed value stays in place.
                    if (res2.length >= 1)
                        res[i] = res2[0];
                }
            }

            return res;
        } catch (DataSourceException e) {
            // Data source failures surface as equation errors that name the variable.
            throw new EquationException("Problem evaluating variable: " + variableName, e, 5);
        }
    }

    /**
     * Returns the value as a String.
     *
     * @return this expression as a String.
     */
    @Override
    public String toString() {
        return variableName;
    }

}
