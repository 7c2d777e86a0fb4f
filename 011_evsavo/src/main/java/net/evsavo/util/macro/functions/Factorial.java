/*
 * Factorial function that evaluates one parameter, truncates it to a long, and multiplies 1
 * through that value with NumberMath, so the use.decimal property decides the numeric type of the
 * result. A negative input gives "#NUM!", a non-number gives "#VALUE!", and an error value is
 * returned unchanged.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/** Fact returns the factorial of a number. The factorial of a number is equal to 1*2*3*...* number. */
public class Factorial extends BaseFunction {
    public Factorial() {
        super(1);
		name = "Fact";
		syntax = "Fact(number)";
		description = "Returns the factorial of a number. The factorial of a number is equal to 1*2*3*...* number.";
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
			throw new EquationException("Missing parameter for Fact()", 1);

        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
		Object[] rtn = checkError(x);
		if (rtn != null)
			return rtn;

		if (!(x instanceof Number))
			return new Object[]{"#VALUE!"};

		// longValue truncates toward zero, so 4.7 gives 24, and -0.5 becomes 0 and returns 1.
		long num = ((Number)x).longValue();
		if (num < 0)
			return new Object[]{"#NUM!"};
		// For 0 and 1 this returns a plain Long 1 without going through NumberMath.
		if (num <= 1)
			return new Object[]{1L};

		Number fact = NumberMath.normalize(1L, properties.get("use.decimal").getBoolean());
		// Trace for 4: 1*1=1, *2=2, *3=6, *4=24. The int counter is compared against the long
		// input.
		for (int i = 1; i <= num; i++)
            fact = NumberMath.multiply(fact, i,
                    properties.get("use.decimal").getBoolean());

		return new Object[]{fact};
	}

}
