/*
 * Negates a single Boolean operand. Error values are passed back unchanged. A second operand or an
 * operand that is not Boolean throws an EquationException instead of returning an error value.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Implements the NotToken operator not
 */
public class Not extends BinaryOperator {

    public Not()
    {
        super(5);
    }

    @Override
    public boolean isVolatile()
    {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode currentNode, DataSourceNode[] parentNodes, Locale locale) throws EquationException
    {
        // Any non-null second argument is treated as an extra operand and rejected with code 1.
        if(getArgument(1) != null)
            throw new EquationException("EvsavoMacroEvaluatoruator:NotToken - Can only have 1 operand for not",1);

        Object arg = getArgument(0).evaluate(currentNode, parentNodes, locale)[0];
        // Errors are checked before the type, so an error value is returned rather than thrown.
        Object[] errCode = checkError(arg);
        if (errCode != null)
            return errCode;

        // A number or text operand throws with code 2; it does not give #VALUE!.
        if( !(arg instanceof Boolean))
            throw new EquationException("EvsavoMacroEvaluatoruator:NotToken - Can only perform boolean operation on boolean values",2);

        // Returns the shared TRUE or FALSE constant for the negated value.
        return new Object[]{!(Boolean)arg ? Boolean.TRUE : Boolean.FALSE};
    }

    @Override
    public String toString()
    {
        return "!";
    }
}
