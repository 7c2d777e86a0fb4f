package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * An Xor operator instance for the expression classes.
 */
public class XorOperator extends BinaryOperator {
	public XorOperator() {
		super(5);
	}

	/**
	 * Execute the token and return the value(s) returned.
	 *
	 * @param topNode       The top level data source node.
	 * @param nodeStack     The current node in the data source.
	 * @param locale        the locale to use when outputting this token.
	 * @param properties    the report properties.
	 * @return  the value of this report token.
	 * @throws  EquationException   on any error with the equation.
	 */
	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		Object x = getToken2(0).evaluate(topNode, nodeStack, locale, properties)[0];
		Object y = getToken2(1).evaluate(topNode, nodeStack, locale, properties)[0];
		// An error value in either operand wins over the type check.
		Object[] rtn = firstError(x, y);

		if (rtn != null) {
			return rtn;
		}

		// if one or the other is empty, they can be treated as if booleans
		x = nullToFalse(x);
		y = nullToFalse(y);

		// Only two Booleans combine after the null mapping, so TRUE ^ empty gives TRUE. Numbers or
		// text give #VALUE!.
		if (x instanceof Boolean && y instanceof Boolean) {
			return new Object[]{((Boolean) x) ^ ((Boolean) y) ? Boolean.TRUE : Boolean.FALSE};
		}

		return new Object[]{"#VALUE!"};
	}

	@Override
	public String toString() {
		return "^";
	}
}
