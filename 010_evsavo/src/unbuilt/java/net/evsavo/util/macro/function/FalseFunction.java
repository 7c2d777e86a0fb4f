package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <p/>
 * FALSE() Returns the logical value FALSE.
 */
public class FalseFunction extends MacroFunction {

	public FalseFunction() {
		super(1);
		name = "FALSE";
		syntax = "FALSE()";
		description = "Returns the logical value FALSE.";
		// No arguments are declared, so the three arg arrays stay empty.
		argCount = 0;
		argNames = new String[] {};
		argDescriptions = new String[] {};
		argTypes = new String[] {};
		category = "Logical";
	}

	@Override
	public boolean isScalar() {
		return true;
	}

	/**
	 * Returns the logical value FALSE.
	 *
	 * @param topNode   the top node to query with
	 * @param nodeStack a stack of nodes currently being evaluated from walking the model.
	 * @param locale    language to query with
	 * @param properties the ReportProperties to use
	 * @return FALSE.
	 * @throws EquationException never thrown here
	 */
	@Override
	Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		// Operands are never evaluated; the result is always Boolean.FALSE.
		return Boolean.FALSE;
	}


}
