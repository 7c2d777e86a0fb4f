package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * DECIMAL(text, radix) Converts a text representation of a number in a given radix into a decimal number. The radix
 * must be an integer greater than or equal to 2 and less than or equal to 36. Radix is also referred to as the base of
 * a number system. In Excel, the ASCII characters are used to represent numbers greater than 9, starting with A as 10,
 * B as 11, and so on so forth.
 */
public class DecimalFunction extends MacroFunction {

	public DecimalFunction() {
		super(1);
		name = "DECIMAL";
		syntax = "DECIMAL(text,radix)";
		description = "Converts a text representation of a number in a given base into a decimal number.";
		argCount = 2;
		argNames = new String[]{"Text", "Radix"};
		argDescriptions = new String[]{"is a text representation of a number in a given base," +
				"string length of Text must be less than or equal to 255 characters.", "is the base number, any integer number from 2 to 36 inclusive."};
		argTypes = new String[]{"text", "number"};
		category = "Math & Trig";
	}

	@Override
	public boolean isScalar() {
		return true;
	}

	/**
	 * Get the decimal of the arg.
	 *
	 * @param topNode   the top node to query the text with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to query with
	 * @param properties the ReportProperties to use
	 * @return the decimal value, or an error value.
	 * @throws EquationException if a parameter is missing
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// Fewer than two operands throws; operands past the second are ignored.
		if (operands.size() < 2)
			throw new EquationException("Missing parameter for DECIMAL()", 1);

		Object x = operand(0).evaluate(topNode, nodeStack, locale, properties);
		Object y = operand(1).evaluate(topNode, nodeStack, locale, properties);
		// A non-null result from checkBinary is returned as the function's result.
		Object rtn = checkBinary(x, y);
		if (rtn != null)
			return rtn;

		if (!(((x instanceof String) || (x instanceof Number)) && (y instanceof Number)))
			return "#VALUE!";

		// A number first argument is converted with toString, so an Integer 101 becomes "101".
		String s = x.toString();
		// longValue truncates the radix, so 16.7 is used as 16.
		long base = ((Number) y).longValue();
		if (s.length() == 0 || s.length() > 255 || base < 2 || base > 36)
			return "#NUM!";
		// Letters in either case are accepted, so ("FF",16) gives 255. A digit not valid in the
		// radix gives "#NUM!".
		try {
			return Long.valueOf(s, (int) base);
		} catch (NumberFormatException e) {
			return "#NUM!";
		}
	}
}
