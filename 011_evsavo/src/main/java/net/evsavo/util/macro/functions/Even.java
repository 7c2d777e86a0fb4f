package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/** The EVEN function returns number rounded up to the nearest even integer.
 * If number is nonnumeric, EVEN returns the #VALUE error value.
 * Regardless of the sign of number, a value is rounded up when adjusted away from zero.
 * If number is an even integer, no rounding occurs. */
public class Even extends BaseFunction {
    public Even() {
        super(1);
		name = "EVEN";
		syntax = "EVEN(number)";
		description = "Returns number rounded up to the nearest even integer.";
		paramCount = 1;
		paramNames = new String[] {"Number"};
		paramDescriptions = new String[] {"is the number, any real number."};
		paramTypes = new String[] {"number"};
		category = "Math & Trig";
    }

	@Override
	public boolean isVariadic() {
		return true;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (tokens.size() < 1)
			throw new EquationException("Missing parameter for EVEN()", 1);

        // Only the first value of the first argument is read. Any further arguments are ignored.
        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
		Object[] rtn = checkError(x);
		if (rtn != null)
			return rtn;

		if (!(x instanceof Number))
			return new Object[]{"#VALUE!"};

		Number numEvened;
		// Rounding works on the double value even when use.decimal is set.
		Double num = ((Number)x).doubleValue();
		// Round away from zero first: 2.3 becomes 3 and -2.3 becomes -3.
		if (num >= 0)
			numEvened = NumberMath.ceiling(num, properties.get("use.decimal").getBoolean());
		else
			numEvened = NumberMath.floor(num, properties.get("use.decimal").getBoolean());
		// An odd result moves one further from zero, so 3 becomes 4 and -3 becomes -4. Parity is
		// taken from longValue().
		if ((numEvened.longValue() % 2) != 0) {
			if (numEvened.longValue() >= 0)
				numEvened = NumberMath.add(numEvened, 1, properties.get("use.decimal").getBoolean());
			else
				numEvened = NumberMath.subtract(numEvened, 1, properties.get("use.decimal").getBoolean());
		}

		return new Object[]{numEvened};
	}

}
