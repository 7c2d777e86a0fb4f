package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.macro.MacroEvaluator;

/**
 * A variable read in from the data source.
 * <p>
 * This happens to be a token that is also an operand, a node with
 * no children that is part of an expression.
 *
 */
public class VariableToken extends ValueToken {
    String variableName;

    /**
     * Constructor.
     *
     * @param val: The name of the variable.
     */
    public VariableToken(String val) {
        variableName = val;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVariable() {
        return true;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        try {
            // The array returned by the data source is rewritten in place.
            Object[] newData = topNode.getVariableValue(variableName, nodeStack, locale);
            // unbox the returned values and re-parse strings and numbers as constant tokens
            for (int index = 0; index < newData.length; index++) {
                newData[index] = EvsavoWrapper.unbox(newData[index]);
                // Only String, Integer and BigDecimal values are rebuilt as tokens from their
                // text. Long, Double, dates and other types are kept as they are.
                if (newData[index] instanceof String || newData[index] instanceof Integer || newData[index] instanceof BigDecimal) {
                    Token tempToken = MacroEvaluator.createToken(newData[index].toString(), true, false);
                    Object[] tempValue = tempToken.evaluateNonEmpty(topNode, nodeStack, locale);
                    // evaluateNonEmpty always returns at least one element, so the first value
                    // replaces the original.
                    if (tempValue.length >= 1) newData[index] = tempValue[0];
                }
            }
            return newData;

        } catch ( DataSourceException ex ) {
            // Data source failures are wrapped with code 5 and the variable name.
            throw new EquationException("Problem evaluating variable: " + variableName, ex, 5);
        }
    }

    /**
     * Turn this token into a readable string.
     */
    @Override
    public String toString() {
        return variableName;
    }
}
