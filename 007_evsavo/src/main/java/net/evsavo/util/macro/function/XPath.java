package net.evsavo.util.macro.function;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.EquationException;
import net.evsavo.env.EvsavoException;
import net.evsavo.tags.OutTag;

/**
 * Implementation for the Xpath function.
 */
public class XPath extends BaseFunction {

    /**
     * Constructor. Sets the number of children up.
     */
    public XPath() {
        super(1);

        name = "XPath";
        syntax = "XPath(xml,xpath)";
        description = "Performs an XPath select.";

        paramCount = 2;
        paramNames = new String[] {"XML", "XPath"};
        paramDescriptions = new String[] {"the XML data", "the XPath select"};
        paramTypes = new String[] {"text", "text"};
        category = "Text";
    }

    /**
     * @see net.evsavo.util.macro.function.Token#isConstant()
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Evaluate the method and return an array of the values.
     *
     * @param topNode   topmost node in the bean. If "top" is top="/" then this is what it maps to.
     * @param nodeStack the stack of nodes (names) we descended to get to the current node.
     * @return the array of value returned. This is an array of native / java.lang values (ie- strings, numbers).
     * @throws EquationException if anything goes wrong with processing the token.
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode nodeStack[],  java.util.Locale locale) throws EquationException {
        // Both the XML and the select are required, and only the first value of each is used.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for XPath()", 1);

        Object xml = (getChild(0).evaluateNonEmpty(topNode, nodeStack, locale)[0]);
        Object xpath = (getChild(1).evaluateNonEmpty(topNode, nodeStack, locale)[0]);

        Object rtn[] = checkErrors(xml, xpath);
        if (rtn != null)
            return rtn;

        // Any non-String operand that got past the error check gives #VALUE!.
        if (!(xml instanceof String) || !(xpath instanceof String))
            return new Object[] { "#VALUE!" };

        try {
            // The XML text is parsed into a new datasource on every evaluation.
            DataSourceProvider datasource = net.evsavo.env.EvsavoWrapper.createXml20Datasource((String)xml);
            DataSourceNode[] nodes = new DataSourceNode[1];
            nodes[0] = datasource.getRootNode();

            // if they had quotes in the select string, those quotes were already removed during
            // parsing so we have to put back any xml entities.
            String select = ((String)xpath).replace("\"", "&quot;");
            // The select sits inside a double-quoted attribute, so any double quote in it must be
            // an entity, or the attribute would end early.
            OutTag tag = (OutTag) net.evsavo.tags.BaseTag.factory("<wr:out select=\"" + select + "\"/>", 0, true);
            Object value = datasource.getRootNode().getOut(tag, nodes, locale, macroState);
            // No selected value gives a one-element array holding null, not an empty array.
            if (value == null)
                return new Object[] { null };
            return new Object[] { value.toString() };
        } catch (EvsavoException e) {
            throw new EquationException(e.getMessage(), 1);
        }
    }
}
