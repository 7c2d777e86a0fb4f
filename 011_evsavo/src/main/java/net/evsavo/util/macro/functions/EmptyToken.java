/*
 * Stands for an omitted argument: it evaluates to a single null value and prints as nothing, and
 * MAX, MIN and MEDIAN skip such tokens instead of evaluating them.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

public class EmptyToken extends Token {
	
	public EmptyToken () {
		super(0);
	}
	
	@Override
	public boolean isArrayArgument() {
		return false;
	}

	@Override
	Object[] computeValues(final DataSourceNode topNode, final DataSourceNode[] nodeStack,
                           final Locale locale, final ReportProperties properties)
	{
		return new Object[] {null};
	}

	@Override
	public String toString() {
		return "";
	}
}
