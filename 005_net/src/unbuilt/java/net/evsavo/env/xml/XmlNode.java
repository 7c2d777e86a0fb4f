/*
 * Base wrapper over any dom4j node, shared by documents and elements, offering XPath lookups, text
 * access and detaching. Lookups that return one node wrap it as XmlElement2 when it is an element
 * and as a plain XmlNode otherwise, so callers can test the result with instanceof. The
 * namespace-aware selectors bind prefixes through a jaxen namespace context, so prefixed names in
 * the expression resolve.
 */
package net.evsavo.env.xml;

import java.util.HashMap;
import java.util.List;

import net.evsavo.env.Checks;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;

public class XmlNode {
    protected Node node;

    XmlNode(Node node) {
        this.node = node;
    }

    /**
     * Evaluates the expression and returns its string value; for a node set that is the text of
     * the first match.
     */
    public String xpathValue(String xPath) {
        return node.valueOf(xPath);
    }

    public String getText() {
        return node.getText();
    }

    public String asXml() {
        return node.asXML();
    }

    public String getName() {
        return node.getName();
    }

    /**
     * Requires the wrapped node to be an element; on a document wrapper the cast throws
     * ClassCastException.
     */
    public XmlNodeList getChildren() {
        List children = ((Element) node).elements();
        return new XmlNodeList(children);
    }

    public XmlNodeList selectNodes(String xpath) {
        List nodes = node.selectNodes(xpath);
        Checks.check(nodes == null);
        if (nodes == null)
            return null;

        return new XmlNodeList(nodes);
    }

    /**
     * Binds exactly one prefix to nsUri for this query; any other prefix in the expression stays
     * unbound.
     */
    public XmlNodeList selectNodesNs(String prefix, String nsUri, String xpathExpression) {
        XPath xpath = new DefaultXPath(xpathExpression);

        HashMap nsPrefix = new HashMap();
        nsPrefix.put(prefix, nsUri);

        SimpleNamespaceContext context = new SimpleNamespaceContext(nsPrefix);
        xpath.setNamespaceContext(context);

        List nodes = xpath.selectNodes(node);
        if (nodes == null)
            return null;

        return new XmlNodeList(nodes);

    }

    public XmlNode selectElement(String xpath) {

        Node node2 = node.selectSingleNode(xpath);
        if (node2 == null)
            return null;

        if (node2 instanceof Element)
            return new XmlElement2((Element) node2);

        return new XmlNode(node2);
    }

    public XmlNode selectSingleNs(String prefix, String ns, String xpathExpr) {
        XPath xpath = new DefaultXPath(xpathExpr);

        HashMap nsPrefix = new HashMap();
        nsPrefix.put(prefix, ns);

        SimpleNamespaceContext context = new SimpleNamespaceContext(nsPrefix);
        xpath.setNamespaceContext(context);

        Node n = xpath.selectSingleNode(node);
        if (n == null)
            return null;

        if (n instanceof Element)
            return new XmlElement2((Element) n);

        return new XmlNode(n);
    }

    /**
     * The caller's map supplies every prefix-to-URI binding at once, for expressions that use
     * several namespaces.
     */
    public XmlNode selectSingleWithContext(HashMap context, String xpath) {
        XPath xpathObj = new DefaultXPath(xpath);
        SimpleNamespaceContext simpleContext = new SimpleNamespaceContext(context);
        xpathObj.setNamespaceContext(simpleContext);

        Node node2 = xpathObj.selectSingleNode(node);
        if (node2 == null)
            return null;

        if (node2 instanceof Element)
            return new XmlElement2((Element) node2);

        return new XmlNode(node2);
    }

    public XmlNode detach() {
        // Removes the node from its parent, but this wrapper still points at it, so the returned
        // wrapper and this one share the same node.
        Node node2 = node.detach();

        if (node2 == null)
            return null;

        if (node2 instanceof Element)
            return new XmlElement2((Element) node2);

        return new XmlNode(node2);
    }

    public void setText(String text) {
        node.setText(text);
    }
}
