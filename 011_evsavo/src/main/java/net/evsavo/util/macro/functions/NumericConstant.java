/*
 * Literal number token holding a double, which computeValues returns as a one-element array.
 * negate flips the sign in place, and source keeps the text only when the token is built from a
 * string.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

public class NumericConstant extends Token {

	public String source;

	double value;

	public NumericConstant(Double val) {
		super(0);
		value = val;
	}

	public NumericConstant(String val) {
		super(0);
		source = val;
		// Double.parseDouble throws NumberFormatException for unparseable text.
		value = Double.parseDouble(val);
	}

	@Override
	public void negate() {
		// Changes the stored value, so toString afterwards shows the negated number while source
		// keeps the original text.
		value = -value; 
	}

	@Override
	public boolean isArrayArgument() {
		return true;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) {
			return new Object[] {value};
	}

	@Override
	public String toString() {
		return Double.toString(value);
	}
}
