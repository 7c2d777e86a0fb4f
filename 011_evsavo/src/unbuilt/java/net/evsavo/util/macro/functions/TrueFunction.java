/*
 * TRUE() returns Boolean.TRUE as its single value. Although isVariadic reports true, computeValues
 * never looks at its tokens, so any arguments are neither evaluated nor checked.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class TrueFunction extends BaseFunction {
	public TrueFunction() {
		super(1);
		name = "TRUE";
		syntax = "TRUE()";
		description = "Returns the logical value TRUE.";

		paramCount = 0;
		paramNames = new String[] {};
		paramDescriptions = new String[] {};
		paramTypes = new String[] {};

		category = "Logical";
	}

	@Override
	public boolean isVariadic() {
		return true;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// No state is read, so every call gives the same result.
		return new Object[] { Boolean.TRUE };
	}

}
