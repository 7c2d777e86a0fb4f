/*
 * FALSE takes no inputs and returns a one-element array holding Boolean.FALSE, without evaluating
 * any child tokens.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/** The FALSE function returns the logical value FALSE. */
public class FalseFunction extends BaseFunction {
    public FalseFunction() {
        super(1);
		name = "FALSE";
		syntax = "FALSE()";
		description = "Returns the logical value FALSE.";
		paramCount = 0;
		paramNames = new String[0];
		paramDescriptions = new String[0];
		paramTypes = new String[0];
		category = "Logical";
    }

	/**
	 * computeValues ignores tokens entirely, so any arguments attached to this function are never
	 * evaluated.
	 */
	@Override
	public boolean isVariadic() {
		return true;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		return new Object[]{Boolean.FALSE};
	}

}
