package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * ISEVEN function.
 *
 */
public class IsEvenFunction extends MacroFunction {
    /**
     * macro constructor.
     */
    public IsEvenFunction() {
        super(1);

        name = "ISEVEN";
        syntax = "ISEVEN(number)";
        description = "Returns TRUE if number is even, or FALSE if number is even.";
        paramCount2 = 1;
        paramNames = new String[]{"Number"};
        paramDescriptions = new String[]{"is the number, any real number."};
        paramTypes = new String[]{"number"};
        category = "Math & Trig";
    }


    @Override
    public boolean isVolatile() {
        return true;
    }


    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for ISEVEN()", 1);

        Object obj1 = getArgument(0).evaluate(node, extraNodes, locale)[0];
        Object[] ret1 = checkError(obj1);
        if (ret1 != null)
            return ret1;

        if (!(obj1 instanceof Number))
            return new Object[]{"#VALUE!"};

        // longValue drops the fraction toward zero, so 3.9 is tested as 3 (FALSE) and -2.5 as -2
        // (TRUE). Java's remainder keeps the sign: -3 % 2 is -1, which still counts as odd.
        Long number = ((Number)obj1).longValue();

        return new Object[]{number % 2 == 0};
    }
}
