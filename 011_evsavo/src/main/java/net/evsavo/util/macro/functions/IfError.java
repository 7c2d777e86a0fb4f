package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * IfError returns the second supplied argument if the initial argument returns an error; Otherwise the function
 * returns the initial argument.
 */
public class IfError extends BaseFunction {

	public IfError() {
		super(1);
		name = "IFERROR";
		syntax = name + "(value, value_if_error)";
		description = "The function tests if an initial supplied value returns an error, and if so, returns a second supplied argument; Otherwise the function returns the initial value.";

		paramNames = new String[]{ "value", "value_if_error" };
		paramDescriptions = new String[] { "The initial value or expression that should be tested." , "The value or expression to be returned if the supplied value argument returns an error." };
		paramTypes = new String[] { "any", "any" };
		// Derived from paramNames, so it is 2.
		paramCount = paramNames.length;
		category = "Logical";
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		Object[] value;

		// if the Token Evaluate has no value then it will throw it's own exception which we need to capture and run code on passed in error value.
		try {
			value = getToken(0).evaluate(topNode, nodeStack, locale, properties);

			// The fallback is used when the first argument yields null or a single error value.
			// Multi-value results are returned without an error check.
			if (value == null || (value.length == 1 && checkError(value[0]) != null))
				value = getToken(1).evaluate(topNode, nodeStack, locale, properties);
		}
		catch (Exception ex)
		{
			// Any exception from the first argument switches to the fallback. Exceptions from the
			// fallback itself propagate.
			value = getToken(1).evaluate(topNode, nodeStack, locale, properties);
		}

		// Only the first value of whichever argument was chosen is returned.
		return new Object[] {value[0]};
	}
}
