/*
 * Implements the "<" binary operator. It follows the same path as "<=": evaluate, check for
 * errors, compare numbers under "use.decimal" or fall back to a date comparison, and otherwise
 * return "#VALUE!". It differs in that both operands are unboxed first and the test is strict.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A less than operator.
 */
public class LessThanOperator extends BinaryOperator2
{

	public LessThanOperator()
	{
		super(4);
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		// The operands pass through EvsavoWrapper.unbox before the error and type tests, which
		// see only the unboxed values.
		Object x = EvsavoWrapper.unbox(getToken(0).evaluate(topNode, nodeStack, locale, properties)[0]);
		Object y = EvsavoWrapper.unbox(getToken(1).evaluate(topNode, nodeStack, locale, properties)[0]);
		Object[] rtn;
		if ((rtn = firstError(x, y)) != null)
			return rtn;

		boolean rc;
		// The compare result must be negative, so 3 < 3 gives FALSE where "<=" gives TRUE.
		if (x instanceof Number && y instanceof Number)
			rc = NumberMath.compare((Number)x, (Number)y, properties.get("use.decimal").getBoolean()) < 0;
		else
		{
			x = DateTimeValue.fromObject(x);
			y = DateTimeValue.fromObject(y);
			// Strict on dates as well, so two equal DateTimeValues give FALSE.
			if (x instanceof DateTimeValue && y instanceof DateTimeValue)
				rc = (((DateTimeValue)x).compareTo((DateTimeValue)y) < 0);
			else
				return new Object[]{"#VALUE!"};
		}

		// Returns the shared Boolean constants rather than new Boolean objects.
		return new Object[]{rc ? Boolean.TRUE : Boolean.FALSE};
	}

  @Override
  public String toString()
	{
		return "<";
	}

}
