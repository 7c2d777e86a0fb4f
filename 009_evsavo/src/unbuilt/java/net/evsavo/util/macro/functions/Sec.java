/*
 * Returns the secant of an angle in radians as 1/cos(x), passed through NumberUtil.normalize. Any
 * argument that is not a Number gives "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/** The SEC function. */
public class Sec extends MacroFunction {
    public Sec() {
        super(1);
        name = "SEC";
        syntax = "SEC(number)";
        description = "Returns the secant of an angle.";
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
            throw new EquationException("Missing parameter for SEC()", 1);

        Object operand = getArgument(0).evaluate(start, currentNodeList, locale)[0];

        if (operand instanceof Number) {
        	Double operandNum = ((Number) operand).doubleValue();
            // cos(0) is 1, so SEC(0) gives 1. The argument is taken as a double, so the result is
            // computed in double precision whatever the input type.
            return new Object[] {NumberUtil.normalize(1 / Math.cos(operandNum))};
        }

        return new Object[]{"#VALUE!"};
    }
}
