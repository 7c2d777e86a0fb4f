/*
 * Rounds a number to a given count of digits using half-up rounding on a BigDecimal built from the
 * number's text form. firstError passes through errors from either argument. A non-number, or a
 * digit count that NumberUtil.isIntegral rejects, gives "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.EquationException;
import net.evsavo.util.NumberUtil;

/** The ROUND function. */
public class Round extends MacroFunction {
    public Round() {
    	super(1);
        name = "ROUND";
        syntax = "ROUND(number,number)";
        description = "Returns a number rounded to a specified number of digits. ";
        paramCount = 2;
        paramNames = new String [] {"Number", "Number"};
        paramDescriptions = new String [] {"is the number, any real number.", "is the number of digits."};
        paramTypes = new String [] {"number", "number"};
        category = "Math & Trig";
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object[] compute(DataSourceNode start, DataSourceNode[] currentNodeList, Locale locale) throws EquationException {
        if (arguments.size() < 2) {
            throw new EquationException("Missing parameter for ROUND()", 1);
        }

        Object operand1, operand2;

        operand1 = getArgument(0).evaluate(start, currentNodeList, locale)[0];
        operand2 = getArgument(1).evaluate(start, currentNodeList, locale)[0];

        Object[] result = firstError(operand1, operand2);
        if (result != null)
            return result;

        if ((operand1 instanceof Number) && (operand2 instanceof Number) && NumberUtil.isIntegral((Number) operand2)) {
        	// A negative digit count rounds left of the point: 1234.5 with -2 gives 1200. Halves
        	// round away from zero, so 2.345 with 2 gives 2.35 and -2.5 with 0 gives -3.
        	BigDecimal value = new BigDecimal(operand1.toString()).setScale(((Number) operand2).intValue(), BigDecimal.ROUND_HALF_UP);
        	if (NumberUtil.isDecimalMode()) {
        		Diagnostics.recordDecimalUse();
        		return new Object[]{value};
        	}
        	// Outside decimal mode, an integral result is returned as a Long and any other result
        	// as a double.
        	if (NumberUtil.isInteger(value))
        		return new Object[]{Long.valueOf(value.longValue())};
        	return new Object[]{value.doubleValue()};
        }

        return new Object[]{"#VALUE!"};
    }
}
