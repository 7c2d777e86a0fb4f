package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A Constant (ie string) instance for the classes of expressions.
 */
public class TextConstant extends Token {

	/**
	 * Returned unchanged by computeValues and toString.
	 */
	public String value;

	public TextConstant(String val) {
		super(0);
		value = val;
	}

	/**
	 * Get whether this is able to be used as an array argument.
	 *
	 * @return always true for a text constant.
	 */
	@Override
	public boolean isArrayArgument() {
		// A text constant can always be passed as an array argument.
		return true;
	}

	/**
	 * Execute the token and return the value(s) returned.
	 *
	 * @param topNode       The top level data source node.
	 * @param nodeStack     The current node in the data source.
	 * @param locale        the locale to use when outputting this token.
	 * @param properties    the report properties.
	 * @return  the text of this constant.
	 */
	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) {
		return new Object[] {value};
	}

	@Override
	public String toString() {
		// The raw text is returned, with no surrounding quotes.
		return value;
	}
}
