package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * Stores a literal number.
 */
public class NumericLiteral extends Operand {
	/**
	 * The original text of the numeric literal, if it was created from a string.
	 */
	public String text;
	/**
	 * The float or integer value passed in as a parameter.
	 */
	double value;


	public NumericLiteral(Double val) {
		value = val;
	}
	/**
	 * text is set only by this constructor; text that does not parse makes parseDouble throw
	 * NumberFormatException.
	 */
	public NumericLiteral(String val) {
		text = val;
		value = Double.parseDouble(val);
	}

	@Override
	public void negate() {
		// Only value is negated; text keeps its original sign.
		value = -value;
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) {
		// The value comes back as a one-element array, which EqualityOperator unwraps.
		return new Object[] {value};
	}

	@Override
	public String toString() {
		return Double.toString(value);
	}
}
