/*
 * Implements XPath: it parses the first argument as XML into a data source, wraps the second
 * argument in an out tag as its select expression, and evaluates that tag against the root node,
 * returning the result as text.
 */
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
 * XPathFunction takes XML data and an XPath and returns the result of the select
 * <p>
 * Usage: XPath(xml,xmlpath)<br>
 */
public class XPathFunction extends Function {

  public XPathFunction() {
    super(1);
    name = "XPath";
    syntax = "XPath(xml,xpath)";
    description = "Performs an XPath select.";
    parameterCount = 2;
    parameterNames = new String[] {"XML", "XPath"};
    parameterDescriptions = new String[] {"the XML data", "the XPath select"};
    parameterTypes = new String[] {"text", "text"};
    category = "Text";
  }

  @Override
  public boolean isVolatile() {
    return false;
  }


  @Override
  Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
    if (arguments.size() < 2)
      throw new EquationException("Missing parameter for XPath()", 1);

    Object xml = this.getArgument(0).calculate(topNode, nodeStack, locale, properties);
    Object xpath = this.getArgument(1).calculate(topNode, nodeStack, locale, properties);
    // Both arguments are evaluated before the check, so an error value from either one is returned
    // as is.
    Object rtn = propagateError(xml, xpath);
    if (rtn != null)
      return rtn;
    // Only String values are accepted; a number or date as either argument yields #VALUE!.
    if (!(xml instanceof String) || !(xpath instanceof String))
      return "#VALUE!";

    try {
      DataSourceProvider datasource = EvsavoWrapper.createXml20Datasource((String) xml);
      DataSourceNode[] nodes = new DataSourceNode[1];
      nodes[0] = datasource.getRootNode();
      // The select is placed inside a double-quoted attribute. A raw quote would end the attribute
      // early, so quotes become &quot;.
      String select = ((String) xpath).replace("\"", "&quot;");
      OutTag tag = (OutTag) BaseTag.factory("<wr:out select=\"" + select + "\"/>", 0, true);
      Object value = datasource.getRootNode().getOut(tag, nodes, locale, reportProperties);
      // A null select result is passed through as null rather than as an empty string.
      if (value == null)
        return null;
      value = EvsavoWrapper.unbox(value);
      return value.toString();
    } catch (EvsavoException e) {
      // Parse or evaluation failures from the report engine surface as an EquationException
      // carrying the same message.
      throw new EquationException(e.getMessage(), 1);
    }
  }
}
