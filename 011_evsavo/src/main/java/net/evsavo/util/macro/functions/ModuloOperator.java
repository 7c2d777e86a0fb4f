/*
 * Evaluates the % operator element by element over the values of both operands, taking each
 * remainder with NumberMath.modulo.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

public class ModuloOperator extends BinaryOperator2 {

	public ModuloOperator() {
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
		int xNumArgs = params.lists[0].size();
		int yNumArgs = params.lists[1].size();
		// The result is as long as the longer operand, and the shorter one reuses its last value,
		// so x = [10, 11, 12] and y = [4] pair every x with 4.
		Number[] argsAdded = new Number[Math.max(xNumArgs, yNumArgs)];
		for (int index = 0; index < argsAdded.length; index++) {
			Number y = (Number) params.lists[1].get(Math.min(index, yNumArgs - 1));
			// A single zero divisor, checked as a double, replaces the whole result with #DIV/0!
			// and drops any remainders already computed.
			if (y.doubleValue() == 0d) {
				return new Object[] { "#DIV/0!" };
			}
			else {
				Number x = (Number) params.lists[0].get(Math.min(index, xNumArgs - 1));
				argsAdded[index] = NumberMath.modulo(x, y, properties.get("use.decimal").getBoolean());
			}
		}

		return argsAdded;
	}

	@Override
	public String toString() {
		return "%";
	}
}
