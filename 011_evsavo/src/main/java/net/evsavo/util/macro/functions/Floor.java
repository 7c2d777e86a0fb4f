/*
 * FLOOR rounds its first argument down. With one token it rounds to an integer through
 * NumberMath.floor. With a second token it rounds to a multiple of that value by flooring x / y
 * and multiplying back by y. An error in the first value is returned as is, non-numbers give
 * "#VALUE!", and a number and significance of opposite sign give "#NUM!". All arithmetic passes
 * the use.decimal property to NumberMath.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/** The FLOOR function returns a number rounded down to the nearest integer or to the nearest multiple of significance.
 * If any argument is nonnumeric, FLOOR returns the #VALUE error value. */
public class Floor extends BaseFunction {
    public Floor() {
        super(1);
		name = "FLOOR";
		syntax = "FLOOR(number,number)";
		description = "Returns a number rounded down to the nearest integer or to the nearest multiple of significance.";
		paramCount = 2;
		paramNames = new String[] {"Number", "Number"};
		paramDescriptions = new String[] {"is the number, any real number.", "is the number of significance."};
		paramTypes = new String[] {"number", "number"};
		category = "Math & Trig";
    }

	@Override
	public boolean isVariadic() {
		return true;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (tokens.size() < 1)
			throw new EquationException("Missing parameter for FLOOR()", 1);

        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
		Object[] rtn = checkError(x);
		if (rtn != null)
			return rtn;

		// Only the first token is required here even though paramCount is 2; the significance is
		// read only when present.
		if (tokens.size() > 1) {  // have optional param
			Object y = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];
			if (!(x instanceof Number) || !(y instanceof Number))
				return new Object[] {"#VALUE!"};
			// neg counts the negative operands. Exactly one means the signs differ, as in
			// FLOOR(-5, 2); two negatives are accepted.
			int neg = 0;
			if (((Number) x).doubleValue() < 0)
				neg++;
			if (((Number) y).doubleValue() < 0)
				neg++;
			if (neg == 1)
				return new Object[] {"#NUM!"};

			// Trace: FLOOR(7.5, 2) floors 3.75 to 3 and multiplies by 2, giving 6; FLOOR(-7.5, -2)
			// floors 3.75 to 3 and multiplies by -2, giving -6.
			Number ceiling = NumberMath.floor(NumberMath.divide((Number)x, (Number)y, properties.get("use.decimal").getBoolean()), properties.get("use.decimal").getBoolean());
			return new Object[]{NumberMath.multiply(ceiling, (Number)y, properties.get("use.decimal").getBoolean())};
		}

		if (!(x instanceof Number))
			return new Object[]{"#VALUE!"};
		return new Object[]{NumberMath.floor((Number)x, properties.get("use.decimal").getBoolean())};
	}

}
