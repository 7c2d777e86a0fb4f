package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Closing parenthesis token; it cannot be evaluated.
 */

public class CloseParenToken extends Expression {
    /**
     * Creates a new CloseParenToken object.
     */
    public CloseParenToken() {
        // Precedence 0 is passed to the base class.
        super(0);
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
        // This token never produces a value; evaluating it always throws with code 1.
        throw new EquationException("EvsavoMacroEvaluatoruator:CloseParenToken - Illegal paranthesis usage", 1);
    }

    public String toString() {
        return ")";
    }
}
