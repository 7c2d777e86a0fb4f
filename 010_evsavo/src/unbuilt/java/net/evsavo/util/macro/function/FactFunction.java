package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * Fact() returns the factorial of a number, defined as 1*2*3*4*...*(int number).
 */
public class FactFunction extends MacroFunction {

	public FactFunction() {
		super(1);
		name = "Fact";
		syntax = "Fact(number)";
		description = "Returns the factorial of a number. The factorial of a number is equal to 1*2*3*...* number.";
		argCount = 1;
		argNames = new String[] {"Number"};
		argDescriptions = new String[] {"is the number, any real number."};
		argTypes = new String[] {"number"};
		category = "Math & Trig";
	}

	@Override
	public boolean isScalar() {
		return true;
	}

	/**
	 * Get the factorial of the arg.
	 *
	 * @param topNode   the top node to query the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to query with
	 * @param properties the ReportProperties to use
	 * @return the factorial, or an error value.
	 * @throws EquationException if the parameter is missing
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (operands.size() < 1)
			throw new EquationException("Missing parameter for Fact()", 1);

		Object x = operand(0).evaluate(topNode, nodeStack, locale, properties);
		Object rtn = checkUnary(x);
		if (rtn != null)
			return rtn;

		if (!(x instanceof Number))
			return "#VALUE!";

		// longValue truncates, so 4.7 is treated as 4 and gives 24.
		long num = ((Number) x).longValue();
		if (num < 0)
			return "#NUM!";
		// 0 and 1 return Long 1 whatever use.decimal is set to.
		if (num <= 1)
			return Long.valueOf(1);

		Number fact = NumberUtils.toNumber(Long.valueOf(1L), properties.getBoolean("use.decimal"));
		// For example, 5 gives 1*1*2*3*4*5 = 120.
		for (int i = 1; i <= num; i++) {
			fact = NumberUtils.multiply(fact, Integer.valueOf(i), properties.getBoolean("use.decimal"));
		}
		return fact;
	}

}
