/*
 * Keeps a named running total across calls: ADDTOTAL(number, key) adds the number to a value
 * stored under the key in the macro state's event handler. By default it yields an empty string,
 * so the call itself prints nothing. Arguments are evaluated in order, missing ones become 0, and
 * an error value from any argument is returned at once.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.number.NumberMath;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoEventHandler;

public class AddToTotalFunction extends BaseFunction {
	/**
	 * When false, computeValues still updates the stored total but returns ""; when true it
	 * returns the new total.
	 */
	protected boolean returnResult = false;

	public AddToTotalFunction() {
		super(1);
		name = "ADDTOTAL";
		syntax = name + "(number, key)";
		description = "Adds number to running total.";

		paramNames = new String[] {"Number", "Key" };
		paramDescriptions = new String[] {"the number you want to add to the running total", "the name of the running total to use" };
		paramTypes = new String[] {"number", "text"};

		paramCount = paramNames.length;
		category = "Statistical";
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
			throws EquationException {
		int numberOfParameters = getTokenCount();

		// Exactly two arguments are required; any other count raises this error.
		if (numberOfParameters != paramCount)
			throw new EquationException("Missing parameter for " + name + "()", 1);

		ArrayList<Object> values = new ArrayList<Object>();
		for (int i = 0; i < numberOfParameters; i++) {
			Token value = getToken(i);
			Object[] parameter = value.evaluate(topNode, nodeStack, locale, properties);
			if (parameter == null || parameter.length == 0 || parameter[0] == null)
				values.add(i, 0);
			else {
				Object[] rtn = checkError(parameter[0]);
				if (rtn != null)
					return rtn;
				values.add(i, parameter[0]);
			}
		}

		Number numberParameter = NumberMath.parse(values.get(0).toString(), properties.getBoolean("use.decimal"));
		String keyParameter = values.get(1).toString();

		Number result = NumberMath.normalize(0, properties.get("use.decimal").getBoolean());

		// Without a macro state or event handler the total is neither read nor stored, and result
		// stays 0. A stored value that is not a Number is ignored, so the sum restarts from 0:
		// with 5 stored under "k", ADDTOTAL(3, "k") stores 8.
		if (macroState != null) {
			EvsavoEventHandler eventHandler = macroState.getEventHandler();
			if (eventHandler != null) {
				Object data = eventHandler.getData(keyParameter);
				if (data instanceof Number)
					result = (Number) data;

				result = NumberMath.add(result, numberParameter, properties.get("use.decimal").getBoolean());
				eventHandler.setData(keyParameter, result);
			}
		}

		if (returnResult)
			return new Object[]{ result };
		return new Object[] { "" };
	}
}
