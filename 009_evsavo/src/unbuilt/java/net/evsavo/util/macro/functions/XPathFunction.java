package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.OutTag;

/**
 * Implements the XPath() function.
 */
public class XPathFunction extends MacroFunction {

    public XPathFunction() {
        super(1);
        name = "XPath";
        syntax = "XPath(xml,xpath)";
        description = "Performs an XPath select."; 
        paramCount2 = 2;
        paramNames = new String[] {"XML","XPath"};
        paramDescriptions = new String[] {"the XML data","the XPath select"};
        paramTypes = new String[] {"text","text"};

        category = "Text";
    }


    /**
     * Override to specify this function can be cached.
     *
     * @return true if this function is volitile (ie: the output can change with no parameter changes) which
     * means it cannot be caches.
     */
    @Override
    public boolean isVolatile() {
        return false;
    }


    /**
     * Bottleneck routine to do the work of a function call.
     *
     *@throws EquationException  if there is a problem.
     */
    @Override
    Object[] compute(DataSourceNode xmlNode, DataSourceNode[] listXmlNode,
                     Locale locale)
        throws EquationException
    {
        // need two parameters
        if (arguments.size() < 2)
            throw new EquationException("Missing parameter for XPath()", 1);

        // Only the first value of each evaluated argument is used.
        Object xml = getArgument(0).evaluate(xmlNode, listXmlNode, locale)[0];
        Object xpath = getArgument(1).evaluate(xmlNode, listXmlNode, locale)[0];
        // An error value in either argument is returned unchanged, before any type check.
        Object[] oops = firstError(xml, xpath);
        if (oops != null)
            return oops;
        // Both arguments must already be Strings. Numbers or dates are not converted and give
        // #VALUE!.
        if (!(xml instanceof String) || !(xpath instanceof String))
            return new Object[]{"#VALUE!"};

        try {
            // The XML text is parsed into a new data source on every call, and the select runs
            // from its root node.
            DataSourceProvider prov = EvsavoWrapper.createXml20Datasource((String) xml);
            DataSourceNode[] nodes = new DataSourceNode[1];
            nodes[0] = prov.getRootNode();
            // The select is placed inside a double-quoted attribute of tag markup, so its quotes
            // are escaped to keep the attribute whole. For example, a[@b="c"] becomes
            // a[@b=&quot;c&quot;].
            String select = ((String)xpath).replace("\"", "&quot;");
            OutTag out = (OutTag) BaseTag.factory("<wr:out select=\"" + select + "\"/>", 0, true);
            Object res = prov.getRootNode().getOut(out, nodes, locale, macroState);
            // When the select finds nothing, the value is null rather than an empty string.
            if (res == null)
                return new Object[]{null};
            return new Object[]{res.toString()};
        } catch (EvsavoException e) {
            throw new EquationException(e.getMessage(), 1);
        }
    }

}
