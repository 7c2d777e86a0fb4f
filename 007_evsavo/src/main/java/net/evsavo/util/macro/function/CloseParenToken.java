/*
 * CloseParenToken stands for ")". Evaluating it always throws an EquationException, so one left in
 * an evaluated tree is reported as an error.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

public class CloseParenToken extends Token {
    public CloseParenToken() {
        super(0);
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        throw new EquationException("EvsavoMacroEvaluatoruator:CloseParenToken - Illegal paranthesis usage", 1);
    }

    @Override
    public String toString() {
        return ")";
    }
}
