package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * EVEN() rounds a positive number up to the nearest even integer and a negative number down to the nearest negative
 * even integer.
 */
public class EvenFunction extends MacroFunction {

	public EvenFunction() {
		super(1);
		name = "EVEN";
		syntax = "EVEN(number)";
		description = "Returns number rounded up to the nearest even integer.";
		argCount = 1;
		argNames = new String[]{"Number"};
		argDescriptions = new String[]{"is the number, any real number."};
		argTypes = new String[]{"number"};
		category = "Math & Trig";
	}

	@Override
	public boolean isScalar() {
		return true;
	}

	/**
	 * Get the next even of the arg.
	 *
	 * @param topNode   the top node to query the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to query with
	 * @param properties the ReportProperties to use
	 * @return the even number, or an error value.
	 * @throws EquationException if the parameter is missing
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (operands.size() < 1)
			throw new EquationException("Missing parameter for EVEN()", 1);

		Object x = operand(0).evaluate(topNode, nodeStack, locale, properties);
		Object rtn = checkUnary(x);
		if (rtn != null)
			return rtn;

		if (!(x instanceof Number))
			return "#VALUE!";

		Number numEvened;
		Double num = ((Number) x).doubleValue();

		// Zero and positive values round up, and negatives round down, so the result always moves
		// away from zero.
		if (num >= 0) {
			numEvened = NumberUtils.roundUpToEven(num, properties.getBoolean("use.decimal"));
		} else {
			numEvened = NumberUtils.roundDownToEven(num, properties.getBoolean("use.decimal"));
		}

		// An odd result is moved one more step away from zero, e.g. 3 becomes 4 and -3 becomes -4.
		if (numEvened.longValue() % 2 != 0) {
			if (numEvened.longValue() >= 0)
				numEvened = NumberUtils.add(numEvened, Integer.valueOf(1), properties.getBoolean("use.decimal"));
			else
				numEvened = NumberUtils.subtract(numEvened, 1, properties.getBoolean("use.decimal"));
		}

		return numEvened;
	}
}
