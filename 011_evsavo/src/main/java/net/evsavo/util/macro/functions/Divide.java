package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;

public class Divide extends BinaryOperator2 {

	public Divide() {
		super(2);
	}

	/**
	 * Evaluate two lists of numbers. If one of the lists only has one entry in it, that entry is used for all the
	 * items in the other ('vectorizing'). For example:
	 * [1, 2, 3, 4] / [42] == [1/42, 2/42, 3/42, 4/42]
	 * <p/>
	 * Special case handle the "#DIV/0!" check. If the divisor is zero it will return #DIV/0!
	 */
	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// Errors from either operand are returned as they are, before any division is attempted.
		ArgumentLists params = evaluateOperands(topNode, nodeStack, locale, 1, properties);
		if (params.errors != null)
			return params.errors;

		int xNumArgs = params.lists[0].size();
		int yNumArgs = params.lists[1].size();

		// The result is as long as the longer list. A one-entry list is reused for every index
		// through Math.min, so sizes 4 and 1 give four quotients that all use entry 0.
		Number[] argsAdded = new Number[Math.max(xNumArgs, yNumArgs)];
		for (int index = 0; index < argsAdded.length; index++) {
			// if one param is numeric and the other is an array then the get(0) will be used to
			// evaluate **each** array value.
			
			Object yobj = params.lists[1].get(Math.min(index, yNumArgs -1));
			Number y = (Number)yobj;
			// A zero divisor at any index replaces the whole result with a single "#DIV/0!", and
			// quotients already computed are dropped.
			if (y.doubleValue() == 0.0)
				return new Object[]{"#DIV/0!"};
			
			argsAdded[index] = NumberMath.divide((Number) params.lists[0].get(Math.min(index, xNumArgs - 1)),
					y, properties.get("use.decimal").getBoolean());
		}

		return argsAdded;
	}

	@Override
	public String toString() {
		return "/";
	}
}
