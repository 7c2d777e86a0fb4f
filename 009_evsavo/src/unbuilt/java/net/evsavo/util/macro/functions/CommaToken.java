package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Argument separator token; it cannot be evaluated.
 */

public class CommaToken extends Expression {
    /**
     * Creates a new CommaToken object.
     */
    public CommaToken() {
        // Precedence 100 is passed to the base class.
        super(100);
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
        throw new EquationException("EvsavoMacroEvaluatoruator:CommaToken - Illegal paranthesis usage", 1);
    }

    public String toString() {
        return ",";
    }
}
