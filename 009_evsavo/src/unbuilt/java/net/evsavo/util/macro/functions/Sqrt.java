/*
 * Returns the square root of a number through NumberUtil.sqrt. An error value from the argument is
 * returned first. After that, a negative number gives "#NUM!" and any other non-number gives
 * "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/** The SQRT function. */
public class Sqrt extends MacroFunction {
    public Sqrt() {
        super(1);
        name = "SQRT";
        syntax = "SQRT(number)";
        description = "Returns a positive square root.";
        paramCount = 1;
        paramNames = new String [] {"Number"};
        paramDescriptions = new String [] {"is the number, any real number."};
        paramTypes = new String [] {"number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        if (arguments.size() < 1)
            throw new EquationException("Missing parameter for SQRT()", 1);

        Object operand = getArgument(0).evaluate(start, currentNodeList, locale)[0];

        // checkError runs before the type test, so an error result passes through instead of being
        // turned into "#VALUE!".
        Object[] result = checkError(operand);
        if (result != null)
            return result;

        if (operand instanceof Number) {
        	// The sign test uses doubleValue, so -4 gives "#NUM!" while 0 passes and reaches
        	// NumberUtil.sqrt.
        	if (((Number) operand).doubleValue() < 0)
                return new Object[]{"#NUM!"};
            return new Object[]{NumberUtil.sqrt((Number) operand)};
        }

        return new Object[]{"#VALUE!"};

    }
}
