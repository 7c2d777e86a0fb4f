/*
 * Evaluates the * operator on the value lists of two operands, multiplying them pairwise through
 * NumberMath.multiply with the use.decimal setting.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

public class MultiplyOperator extends BinaryOperator2 {

	public MultiplyOperator() {
		super(2);
	}

	@Override
	Object[] computeValues(final DataSourceNode topNode,
	    final DataSourceNode[] nodeStack,
		final Locale locale, final ReportProperties properties)
		throws EquationException
	{
		ArgumentLists params=evaluateOperands(topNode, nodeStack, locale,1, properties);
		if (params.errors!=null) return params.errors;
		Object x = params.lists[0].get(0);
		Object y = params.lists[1].get(0);
		int xNumArgs = params.lists[0].size();
		int yNumArgs = params.lists[1].size();
		Number[] argsAdded = new Number[Math.max(xNumArgs, yNumArgs)];
		// The output takes the length of the longer list, and Math.min repeats the shorter list's
		// last element: [2, 3] times [5] gives the products 2 times 5 and 3 times 5.
		for (int index = 0; index < argsAdded.length; index++) {
			x = params.lists[0].get(Math.min(index, xNumArgs - 1));
			y = params.lists[1].get(Math.min(index, yNumArgs - 1));
			argsAdded[index] = NumberMath.multiply((Number)x, (Number)y, properties.get("use.decimal").getBoolean());
		}

		return argsAdded;
	}

	@Override
	public String toString() {
		return "*";
	}
}
