/*
 * Operator that evaluates both operands, returns the first error, and otherwise compares numbers
 * with NumberMath.compare or, after DateTimeValue.coerce, dates with compareTo. It gives TRUE when
 * the left side is greater than or equal to the right. Any other pairing, including text, gives
 * "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

public class GreaterOrEqual extends BinaryOperator2 {

	public GreaterOrEqual() {
		super(4);
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
		Object y = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];
		Object[] rtn = firstError(x, y);
		if (rtn != null)
			return rtn;

		// Numbers are checked first, so two numbers are never coerced to dates; e.g. 3 >= 3 gives
		// TRUE.
		if (x instanceof Number && y instanceof Number)
			return new Object[]{NumberMath.compare((Number)x, (Number) y, properties.get("use.decimal").getBoolean()) >= 0 ? Boolean.TRUE : Boolean.FALSE};

		x = DateTimeValue.coerce(x);
		y = DateTimeValue.coerce(y);
		if (x instanceof DateTimeValue && y instanceof DateTimeValue) // both are dates
			return new Object[]{((DateTimeValue) x).compareTo((DateTimeValue) y) >= 0};

		// Mixed types, such as a number against a date, end here.
		return new Object[]{"#VALUE!"};
	}

	@Override
	public String toString() {
		return ">=";
	}

}
