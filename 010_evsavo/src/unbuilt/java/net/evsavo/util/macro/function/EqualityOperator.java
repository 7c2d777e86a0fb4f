package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * The equality (==) operator.
 */
public class EqualityOperator extends Operator {

	public EqualityOperator() {
		super(4);
	}

	/**
	 * Evaluate the operator.
	 *
	 * @param topNode   the top node to query the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to query with
	 * @param properties the ReportProperties to use
	 * @return returns if the two arguments are equal or not.
	 * @throws net.evsavo.env.EquationException if an operand cannot be evaluated
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		return evaluate(this, topNode, nodeStack, locale, properties);
	}

	/**
	 * Evaluate the operator; the meaty part; common to be used by other operators.
	 *
	 * @param tok       the token this is being called on behalf of.
	 * @param topNode   the top node to query the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to query with
	 * @param properties the ReportProperties to use
	 * @return returns if the two arguments are equal or not.
	 * @throws net.evsavo.env.EquationException if an operand cannot be evaluated
	 */
	public static Object evaluate(final MacroToken tok, DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		Object x = tok.operand(0).evaluate(topNode, nodeStack, locale, properties);
		Object y = tok.operand(1).evaluate(topNode, nodeStack, locale, properties);
		// Two nulls count as equal; exactly one null counts as not equal.
		if (x == null && y == null)
			return Boolean.TRUE;
		if (x == null || y == null)
			return Boolean.FALSE;

		// A one-element array is reduced to its element. Any other length gives FALSE, even if
		// both arrays hold the same values.
		if (x instanceof Object[]) // if is an array
		{
			Object[] arr = (Object[]) x;
			if (arr.length != 1)
				return Boolean.FALSE;
			x = arr[0];
		}
		if (y instanceof Object[]) // if is an array
		{
			Object[] arr = (Object[]) y;
			if (arr.length != 1)
				return Boolean.FALSE;
			y = arr[0];
		}

		// checkBinary runs after unwrapping, so it sees the single values.
		Object rtn = tok.checkBinary(x, y);
		if (rtn != null)
			return rtn;

		if (x instanceof Boolean && y instanceof Boolean)
			return (((Boolean) x).booleanValue() == ((Boolean) y).booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
		// Numbers are compared by value, so Integer 2 equals Double 2.0.
		if (x instanceof Number && y instanceof Number) // compare numbers by value
			return (NumberUtils.compare((Number) x, (Number) y, properties.getBoolean("use.decimal")) == 0) ? Boolean.TRUE : Boolean.FALSE;
		// Coercion happens only after the Boolean and Number checks, so two numbers are never
		// turned into dates. A Boolean against a number falls through to text: TRUE vs 1 compares
		// "true" with "1" and gives FALSE.
		x = DateTimeValue.coerce(x);
		y = DateTimeValue.coerce(y);
		if (x instanceof DateTimeValue && y instanceof DateTimeValue)		// if we have 2 dates, compare them
			return x.equals(y);

		// various combinations of dates or strings for x and y. Just compare the string values for them.
		return (x.toString().equals(y.toString())) ? Boolean.TRUE : Boolean.FALSE;
	}

	@Override
	public String toString() {
		return "==";
	}
}
