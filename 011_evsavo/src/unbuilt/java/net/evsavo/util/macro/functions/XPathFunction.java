package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;
import net.evsavo.xmlreport.ReportProperties;

/**
 * A XPath function instance for the classes of expressions that have functions.
 */
public class XPathFunction extends BaseFunction {
	public XPathFunction() {
		super(1);
		name = "XPath";
		syntax = "XPath(xml,xpath)";
		description = "Performs an XPath select.";

		paramCount = 2;
		paramNames = new String[]{"XML", "XPath"};
		paramDescriptions = new String[]{"the XML data", "the XPath select"};
		paramTypes = new String[]{"text", "text"};
		category = "Text";
	}

	@Override
	public boolean isVariadic() {
		return false;
	}

	/**
	 * Execute the token and return the value(s) returned.
	 *
	 * @param topNode       The top level data source node.
	 * @param nodeStack     The current node in the data source.
	 * @param locale        the locale to use when outputting this token.
	 * @param properties    the report properties.
	 * @return  the value of this report token.
	 * @throws  EquationException   on any error with the equation.
	 */
	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
		if (tokens.size() < 2)
			throw new EquationException("Missing parameter for " + name + "()", 1);

		// Only the first value of each evaluated operand is used.
		Object xml = getToken2(0).evaluate(topNode, nodeStack, locale, properties)[0];
		Object xpath = getToken2(1).evaluate(topNode, nodeStack, locale, properties)[0];
		// An error value in either operand is returned before the type check.
		Object[] rtn = firstError(xml, xpath);
		if (rtn != null)
			return rtn;
		if (!(xml instanceof String) || !(xpath instanceof String))
			return new Object[] {"#VALUE!"};

		DataSourceProvider datasource;
		try {
			datasource = EvsavoWrapper.createXml20Datasource((String)xml);

			DataSourceNode[] nodes = new DataSourceNode[1];
			nodes[0] = datasource.getRootNode();
			// The select is inserted into a double-quoted attribute of the wr:out tag text. An
			// unescaped quote would end the attribute early.
			String select = ((String)xpath).replace("\"", "&quot;");
			OutTag tag = (OutTag)BaseTag.factory("<wr:out select=\"" + select + "\"/>", 0, true);
			// Evaluated against the root of the XML just parsed, not the report's node stack.
			Object value = datasource.getRootNode().getOut(tag, nodes, locale, macroState);
			// No match returns a single null rather than an error string.
			if (value == null)
				return new Object[] {null};
			value = EvsavoWrapper.unbox(value);

			return new Object[] {value.toString()};
		} catch (EvsavoException e) {
			throw new EquationException(e.getMessage(), 1);
		}
	}

}
