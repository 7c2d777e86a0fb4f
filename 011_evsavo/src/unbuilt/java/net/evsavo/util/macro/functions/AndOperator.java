/*
 * Implements && on the first value of each operand. Both sides are always evaluated, and an error
 * from either side is returned first. A missing value counts as false, and any non-boolean value
 * gives #VALUE!.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A node within the evaluation tree that is responsible for the logical AND of two other subtrees.
 *
 */
public class AndOperator extends BinaryOperator {

	public AndOperator() {
		super(5);
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		Object x = getToken2(0).evaluate(topNode, nodeStack, locale, properties)[0];
		Object y = getToken2(1).evaluate(topNode, nodeStack, locale, properties)[0];

		Object[] rtn = firstError(x, y);
		if (rtn != null)
			return rtn;

		x = nullToFalse(x);
		y = nullToFalse(y);
		// Only Boolean values combine; a number such as 1 is not read as true.
		if (x instanceof Boolean && y instanceof Boolean)
			return new Object[] {((Boolean) x) && ((Boolean) y) ? Boolean.TRUE : Boolean.FALSE };

		return new Object[] {"#VALUE!"};
	}

	@Override
	public String toString() {
		return "&&";
	}

}
