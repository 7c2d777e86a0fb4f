package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A Stdevs function instance for the classes of expressions that have functions.
 */
public class StdevsFunction extends BaseFunction {
	public StdevsFunction() {
		super(1);
		name = "STDEVS";
		syntax = "STDEVS(number,...)";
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
			throw new EquationException("Missing parameter for STDEVS()", 1);

		// Numbers are packed at the front. Text and booleans only raise nIgnored, so n is the
		// count of numbers.
		Double[] array = new Double[tokens.size()];
		int nIgnored = 0;
		int index = 0;
		for (int i = 0; i < tokens.size(); i++) {
			Object x = getToken(i).evaluate(topNode, nodeStack, locale, properties)[0];
			Object[] rtn = checkError(x);
			if (rtn != null)
				return rtn;
			// Text and booleans are skipped. Other types yield #VALUE!.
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
		int n = array.length - nIgnored;
		for (int i = 0; i < n; i++)
			mean += array[i];
		mean /= n;

		double stdeva = 0;
		for (int i = 0; i < n; i++)
			stdeva += Math.pow(array[i] - mean, 2);
		// Sample variance divides by n-1. Example: 2,4,4,4,5,5,7,9 gives 32/7 ≈ 4.571, so about
		// 2.138. A single number makes this 0/0, giving NaN.
		stdeva /= (n-1);

		return new Object[] { Math.sqrt(stdeva)};
	}
}
