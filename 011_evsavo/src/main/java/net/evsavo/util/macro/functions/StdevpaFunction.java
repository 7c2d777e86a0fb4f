package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A Stdevpa function instance for the classes of expressions that have functions.
 */
public class StdevpaFunction extends BaseFunction {
	public StdevpaFunction() {
		super(1);
		name = "STDEVPA";
		syntax = "STDEVPA(number,...)";
		description = "Calculates standard deviation of group of numbers based on the entire population.";

		paramCount = -255;
		paramNames = new String[]{"Number"};
		paramDescriptions = new String[]{"is number, any real number."};
		paramTypes = new String[]{"number"};
		category = "Math & Trig";
	}

	@Override
	public boolean isVariadic() {
		return true;
	}

	/**
	 * Execute the token and return the value(s) returned.
	 *
	 * @param topNode       The top level data source node.
	 * @param nodeStack     The current node in the data source.
	 * @param locale        the locale to use when outputting this token.
	 * @param properties    the report properties.
	 * @return  the value of this report token.
	 * @throws  EquationException   on any error with the equation.
	 */
	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (tokens.size() < 1)
			throw new EquationException("Missing parameter for STDEVP()", 1);

		// Every argument contributes one value, so the divisor is the total argument count.
		Double[] array = new Double[tokens.size()];
		for (int i = 0; i < tokens.size(); i++) {
			Object x = getToken(i).evaluate(topNode, nodeStack, locale, properties)[0];
			Object[] rtn = checkError(x);
			if (rtn != null)
				return rtn;
			if (x instanceof Number)
				array[i] = ((Number)x).doubleValue();
			else if (x instanceof String) {
				// only difference between stdev and stdeva is that booleans and strings
				// are interpreted: boolean true\false to 1\0, and when passing string
				// representations of numerical data (including date string).
				try {
					// Text is trimmed and parsed, so " 3.5 " gives 3.5. Unparseable text such as
					// "abc" counts as 0 rather than being skipped.
					array[i] = Double.parseDouble(x.toString().trim());
				}
				catch (Exception e) {
					array[i] = (double)0;
				}
			}
			else if (x instanceof Boolean)
				if ((Boolean)x)
					array[i] = (double)1;
				else
					array[i] = (double)0;
			else
				return new Object[] {"#VALUE!"};
		}

		double mean = 0;
		for (int i = 0; i < array.length; i++)
			mean += array[i];
		mean /= array.length;

		double stdeva = 0;
		for (int i = 0; i < array.length; i++)
			stdeva += Math.pow(array[i] - mean, 2);
		// Population divisor. Example: 1 and TRUE become 1 and 1, giving 0.
		stdeva /= array.length;

		return new Object[] {Math.sqrt(stdeva)};
	}
}
