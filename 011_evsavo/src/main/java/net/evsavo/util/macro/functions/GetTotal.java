/*
 * GETTOTAL looks up a running total by key. It evaluates the single parameter, turns its first
 * value into text, and passes that text to the event handler held by macroState. The stored data
 * is returned as a Number, and 0 is returned when there is no macroState, no event handler, or no
 * data for the key.
 */
package net.evsavo.util.macro.functions;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoEventHandler;

/**
 * GETTOTAL gets the running total.
 */
public class GetTotal extends BaseFunction {

	public GetTotal() {
		super(1);
		name = "GETTOTAL";
		syntax = name + "(key)";
		description = "Get number of running total.";

		paramNames = new String[]{ "Key" };
		paramDescriptions = new String[] { "the name of the running total you want to return" };
		paramTypes = new String[] { "text" };
		paramCount = paramNames.length;
		category = "Statistical";
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// The count must match exactly, so both zero arguments and two arguments throw.
		int numberOfParameters = getTokenCount();
		if (numberOfParameters != paramCount)
			throw new EquationException("Missing parameter for " + name + "()", 1);

		ArrayList<Object> values= new ArrayList<>();
		for (int i = 0; i < numberOfParameters; i++) {
			Object[] parameter = getToken(i).evaluate(topNode, nodeStack, locale, properties);

			// A null result stops the loop at once with "#N/A", before any later parameter is
			// evaluated.
			if (parameter == null || parameter[0] == null)
				return new Object[] {"#N/A"};

			Object[] rtn = checkError(parameter[0]);
			if (rtn != null)
				return rtn;

			values.add(i, parameter[0]);
		}

		String keyParameter = values.get(0).toString();

		// The default of 0 makes a missing key or an unset state read as an empty total rather
		// than an error.
		Number result = 0;
		if (macroState != null) {
			EvsavoEventHandler eventHandler = this.macroState.getEventHandler();

			if (eventHandler != null) {
				Object data = eventHandler.getData(keyParameter);
				// The stored object is cast directly to Number.
				if (data != null)
					result = (Number) data;
			}
		}

		return new Object[]{result};
	}

}
