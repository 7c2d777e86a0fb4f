package net.evsavo.util.macro.function;

import java.math.BigDecimal;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * The DEGREES(number) function converts radians to degrees.
 */
public class DegreesFunction extends MacroFunction {

	public DegreesFunction() {
		super(1);
		name = "DEGREES";
		syntax = "DEGREES(number)";
		description = "Return degrees of a radian angle," +
				"Converts radians into degrees.";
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
	 * Get the DEGREES of the arg.
	 *
	 * @param topNode   the top node to query the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to query with
	 * @param properties the ReportProperties to use
	 * @return the angle in degrees, or an error value.
	 * @throws EquationException if the parameter is missing
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (operands.size() < 1)
			throw new EquationException("Missing parameter for DEGREES()", 1);

		Object x = operand(0).evaluate(topNode, nodeStack, locale, properties);
		Object rtn = checkUnary(x);
		if (rtn != null)
			return rtn;

		// Only numbers are converted; every other type gives "#VALUE!".
		if (x instanceof Number) {
			Double m = ((Number) x).doubleValue();
			// With use.decimal the result is a BigDecimal. Built from a double, it holds the
			// double's full binary value, e.g. about 57.29577951308232 for 1 radian.
			if (!properties.getBoolean("use.decimal"))
				return Math.toDegrees(m);

			return new BigDecimal(Math.toDegrees(m));
		}

		return "#VALUE!";
	}

}
