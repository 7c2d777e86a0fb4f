/*
 * Implements the != operator on the first value of each operand and returns Boolean.TRUE when they
 * differ. The types of the two values pick the comparison: nulls first, then booleans, numbers and
 * date-times, and finally text. Input streams are read in full before both sides are compared as
 * strings.
 */
package net.evsavo.util.macro.functions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

import org.apache.commons.io.IOUtils;

public class NotEqualOperator extends BinaryOperator2 {

	public NotEqualOperator() {
		super(4);
	}

	@Override
	Object[] computeValues(final DataSourceNode topNode, final DataSourceNode[] nodeStack,
                           final Locale locale, final ReportProperties properties)
		throws EquationException
	{
		Object x=getToken(0).evaluate(topNode,nodeStack,locale,properties)[0];
		Object y=getToken(1).evaluate(topNode,nodeStack,locale,properties)[0];
		// An error value on either side is returned as the result instead of a boolean.
		Object[] rtn=firstError(x,y);
		if (rtn!=null) return rtn;
		// Two nulls count as equal, and a null against any other value counts as different, so
		// NULL() != NULL() is false.
		if (x==null&&y==null) return new Object[] {Boolean.FALSE};
		if (x==null||y==null) return new Object[] {Boolean.TRUE};
		// Booleans and numbers are compared by value. Numbers go through NumberMath.compare rather
		// than equals, which for boxed numbers also checks the type.
		if ((x instanceof Boolean) && (y instanceof Boolean))
			return new Object[] {((Boolean)x).booleanValue()!=((Boolean)y).booleanValue()?Boolean.TRUE:Boolean.FALSE};
		else if ((x instanceof Number) && (y instanceof Number))
			return new Object[] {NumberMath.compare((Number)x, (Number)y, properties.get("use.decimal").getBoolean())!=0?Boolean.TRUE:Boolean.FALSE};
		else {
			// Values that are not both booleans or both numbers are first passed through
			// DateTimeValue.coerce, and they are compared with equals only when both come back as
			// DateTimeValue.
			x=DateTimeValue.coerce(x);
			y=DateTimeValue.coerce(y);
			if ((x instanceof DateTimeValue) && (y instanceof DateTimeValue))
				return new Object[] {x.equals(y)?Boolean.FALSE:Boolean.TRUE};

			// Stream contents are read as UTF-8 text, so a stream and a string with the same
			// characters compare equal; a read failure becomes EquationException code 2.
			if (x instanceof InputStream) {
				try {
					x=IOUtils.toString((InputStream)x, StandardCharsets.UTF_8.toString());
				} catch (IOException e) {
					throw new EquationException("Token could not be resolved to a String.", 2);
				}
			}

			if (y instanceof InputStream) {
				try {
					y=IOUtils.toString((InputStream)y, StandardCharsets.UTF_8.toString());
				} catch (IOException e) {
					throw new EquationException("Token could not be resolved to a String.", 2);
				}
			}

			// Any remaining pair, including mixed types, is compared by its toString text.
			return new Object[] {x.toString().equals(y.toString())?Boolean.FALSE:Boolean.TRUE};
		}
	}

	@Override
	public String toString() {
		return "!=";
	}
}
