/*
 * Equality operator that evaluates both operand tokens and returns one Boolean, compared by type:
 * booleans by value, numbers through NumberMath.compare, values that coerce to DateTimeValue by
 * equals, and anything else by its toString text. Results with more than one element compare as
 * FALSE.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

public class Equal extends BinaryOperator2 {

	public Equal() {
		super(4);
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		Object[] arrX = getToken(0).evaluate(topNode, nodeStack, locale, properties);
		Object[] arrY = getToken(1).evaluate(topNode, nodeStack, locale, properties);

		// Empty results compare by emptiness alone: [] against [] gives TRUE, [] against [5] gives
		// FALSE.
		if (arrX.length == 0 || arrY.length == 0)
			return new Object[]{arrX.length == arrY.length};

		if (arrX.length != 1 || arrY.length != 1)
			return new Object[]{Boolean.FALSE};

		Object x = arrX[0];
		Object y = arrY[0];
		// An error value on either side is returned before any null or type test runs.
		Object[] rtn = firstError(x, y);
		if (rtn != null)
			return rtn;

		if (x == null && y == null)
			return new Object[]{Boolean.TRUE};
		if (x == null || y == null)
			return new Object[]{Boolean.FALSE};

		if (x instanceof Boolean && y instanceof Boolean)
			return new Object[]{((Boolean) x).booleanValue() == ((Boolean) y).booleanValue() ? Boolean.TRUE : Boolean.FALSE};
		// Numbers are compared with NumberMath.compare rather than equals, with the use.decimal
		// property choosing its mode; a result of 0 means equal.
		if (x instanceof Number && y instanceof Number)
			return new Object[]{NumberMath.compare((Number) x, (Number) y, properties.get("use.decimal").getBoolean()) == 0 ? Boolean.TRUE : Boolean.FALSE};

		x = DateTimeValue.coerce(x);
		y = DateTimeValue.coerce(y);
		if (x instanceof DateTimeValue && y instanceof DateTimeValue) // both are dates
			return new Object[]{x.equals(y)};

		// Any remaining pair, such as a number against text, is equal only when both toString
		// forms match exactly, case included.
		return new Object[]{x.toString().equals(y.toString()) ? Boolean.TRUE : Boolean.FALSE}; // text
	}

	@Override
	public String toString() {
		return "==";
	}

}
