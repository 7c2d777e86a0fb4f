/*
 * Implements the "<=" binary operator. Both operand tokens are evaluated, and any error found by
 * firstError is passed on unchanged. Two Numbers are compared with NumberMath.compare under the
 * "use.decimal" report property. Any other pair is converted with DateTimeValue.fromObject and
 * compared as dates. Anything that cannot be compared gives "#VALUE!".
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A less or equal than operator.
 */
public class LessEqualOperator extends BinaryOperator2
{

	public LessEqualOperator()
	{
		// Passes 4 to BinaryOperator2, the same value the "<" operator uses.
		super(4);
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		Object x = getToken(0).evaluate(topNode, nodeStack, locale, properties)[0];
		Object y = getToken(1).evaluate(topNode, nodeStack, locale, properties)[0];
		Object[] rtn;
		// A non-null array from firstError becomes this operator's result, and no comparison is
		// made.
		if ((rtn = firstError(x, y)) != null)
			return rtn;

		boolean rc;
		if (x instanceof Number && y instanceof Number)
			rc = NumberMath.compare((Number)x, (Number)y, properties.get("use.decimal").getBoolean()) <= 0;
		else
		{
			// Any pair that is not two Numbers lands here, including one number and one date. The
			// pair is compared only if both convert to DateTimeValue.
			x = DateTimeValue.fromObject(x);
			y = DateTimeValue.fromObject(y);
			if (x instanceof DateTimeValue && y instanceof DateTimeValue)
				rc = (((DateTimeValue)x).compareTo((DateTimeValue)y) <= 0);
			else
				return new Object[]{"#VALUE!"};
		}

		return new Object[]{rc ? Boolean.TRUE : Boolean.FALSE};
	}

  @Override
  public String toString()
	{
		return "<=";
	}

}
