/*
 * Runs an XPath select against XML supplied as text and returns the selected value as a string.
 * calculate evaluates both arguments and lets evaluateArrays answer first. Otherwise it builds an
 * XML data source from the text, wraps the select in an out tag and asks the root node for its
 * output. Failures from that machinery surface as an EquationException.
 */
package net.evsavo.util.macro.function;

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
 * XPath macro function - runs an XPath select against the given XML text.
 */
public class XPathFunction extends MacroFunction {

    public XPathFunction() {
        super(1);
        name = "XPath";
        syntax = name + "(xml,xpath)";
        description = "Performs an XPath select.";
        paramCount = 2;
        paramNames = new String[]{"XML", "XPath"};
        paramDescriptions = new String[]{"the XML data", "the XPath select"};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }


    @Override
    public boolean acceptsList() {
        return false;
    }


    @Override
    Object calculate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {

        if (parameters.size() < 2)
            throw new EquationException("Missing parameter for XPath()", 1);

        Object xml = getParameter(0).evaluate(topNode, nodeStack, locale, properties);
        Object xpath = getParameter(1).evaluate(topNode, nodeStack, locale, properties);

        // When evaluateArrays returns anything non-null, that value is the result and no select is
        // run.
        Object rtn = evaluateArrays(xml, xpath);
        if (rtn != null)
            return rtn;

        if (!(xml instanceof String) || !(xpath instanceof String))
            return "#VALUE!";

        try {
            DataSourceProvider datasource = EvsavoWrapper.createXml20Datasource((String) xml);
            // The node stack passed to getOut holds only the root node.
            DataSourceNode[] nodes = new DataSourceNode[1];
            nodes[0] = datasource.getRootNode();
            // a quote would end the select attribute of the tag
            String select = ((String) xpath).replace("\"", "&quot;");
            OutTag tag = (OutTag) BaseTag.factory("<wr:out select=\"" + select + "\"/>", 0, true);
            Object value = datasource.getRootNode().getOut(tag, nodes, locale, context);
            // A select that yields nothing returns null rather than an empty string.
            if (value == null)
                return null;
            value = EvsavoWrapper.unbox(value);
            return value.toString();
        } catch (EvsavoException e) {
            // Only the message is carried over into the EquationException.
            throw new EquationException(e.getMessage(), 1);
        }
    }
}
