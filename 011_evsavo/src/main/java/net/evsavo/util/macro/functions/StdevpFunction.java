package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A Stdevp function instance for the classes of expressions that have functions.
 */
public class StdevpFunction extends BaseFunction {
	public StdevpFunction() {
		super(1);
		name = "STDEVP";
		syntax = "STDEVP(number,...)";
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
			throw new EquationException("Missing parameter for " + name + "()", 1);

		// Numbers are packed at the front via index. Strings and booleans only raise nIgnored, so
		// n below is the count of numbers.
		Double[] array = new Double[tokens.size()];
		int nIgnored = 0;
		int index = 0;
		for (int i = 0; i < tokens.size(); i++) {
			Object x = getToken(i).evaluate(topNode, nodeStack, locale, properties)[0];
			// The first error value, in argument order, is returned as the result.
			Object[] rtn = checkError(x);
			if (rtn != null)
				return rtn;
			// Text and booleans are skipped. Any other type yields #VALUE!.
			if (x instanceof Number)
				array[index++] = ((Number)x).doubleValue();
			else if (x instanceof String)
				nIgnored++;
			else if (x instanceof Boolean)
				nIgnored++;
			else
				return new Object[] {"#VALUE!"};
		}

		double mean = 0;
		// With no numeric arguments n is 0, and 0/0 makes the result NaN.
		int n = array.length - nIgnored;
		for (int i = 0; i < n; i++)
			mean += array[i];
		mean /= n;

		double stdeva = 0;
		for (int i = 0; i < n; i++)
			stdeva += Math.pow(array[i] - mean, 2);
		// Population variance divides by n. Example: 2,4,4,4,5,5,7,9 has mean 5 and variance 4,
		// giving 2.
		stdeva /= n;

		return new Object[] { Math.sqrt(stdeva)};
	}
}
