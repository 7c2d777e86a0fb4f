package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * CommaToken stands for ",". Evaluating it always throws an EquationException, so one left in an
 * evaluated tree is reported as an error.
 */
public class CommaToken extends Token {
    public CommaToken() {
        super(100);
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        throw new EquationException("EvsavoMacroEvaluatoruator:CommaToken - Illegal paranthesis usage", 1);
    }

    @Override
    public String toString() {
        return ",";
    }
}
