/*
 * Base wrapper around any dom4j node, offering text access, serialization and XPath selection
 * relative to the wrapped node. Selected elements come back as XmlElement2 and other node kinds as
 * XmlNode, so callers can test the type to reach element operations. The namespaced variants build
 * a DefaultXPath whose namespace context holds the prefixes supplied by the caller.
 */
package net.evsavo.env.xml;

import java.util.HashMap;
import java.util.List;

import net.evsavo.env.DebugTrace;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;

/**
 * A generic XML node, wrapping a dom4j Node.
 *
 */
public class XmlNode
{
    /**
     * Shared with subclasses, which cast it to Element or Document as they need.
     */
    protected Node node;

    XmlNode(Node node)
    {
        this.node = node;
    }

    /**
     * Returns the string value of an XPath expression.
     * @param xpath  The expression to evaluate
     */
    public String selectValue(String xpath)
    {
        return node.valueOf(xpath);
    }

    public String getText()
    {
        return node.getText();
    }

    public String asXml()
    {
        return node.asXML();
    }

    public String getName()
    {
        return node.getName();
    }

    /**
     * Assumes the wrapped node is an element; on any other node the cast throws
     * ClassCastException.
     */
    public NodeSet children()
    {
        return new NodeSet(((Element)node).elements());
    }

    /**
      * Select a node set.
      * @param xpath  The source of the selection node set
      */
    public NodeSet selectNodes(String xpath)
    {
        // A null result is traced before null is returned.
        List nodes = node.selectNodes(xpath);
        DebugTrace.traceIf(nodes == null);
        if (nodes == null)
            return null;
        return new NodeSet(nodes);
    }


    /**
     * Binds one prefix for this evaluation only. With prefix "a" and URI U, "a:item" matches item
     * elements in U, whatever prefix the document itself uses.
     */
    public NodeSet selectNodesNs(String prefix, String namespaceUri, String xpath)
    {
        XPath xp = new DefaultXPath(xpath);
        HashMap nsm = new HashMap();
        nsm.put(prefix, namespaceUri);
        xp.setNamespaceContext(new SimpleNamespaceContext(nsm));
        List nodes = xp.selectNodes(node);
        if (nodes == null)
            return null;
        return new NodeSet(nodes);
    }

    public XmlNode selectNode(String xpath)
    {
        Node node2 = node.selectSingleNode(xpath);
        if (node2 == null)
            return null;
        if (node2 instanceof Element)
            return new XmlElement2((Element) node2);
        return new XmlNode(node2);
    }

    public XmlNode selectNodeNs(String prefix, String namespaceUri, String xpath)
    {
        XPath xp = new DefaultXPath(xpath);
        HashMap nsm = new HashMap();
        nsm.put(prefix, namespaceUri);
        xp.setNamespaceContext(new SimpleNamespaceContext(nsm));
        Node node2 = xp.selectSingleNode(node);
        if (node2 == null)
            return null;
        if (node2 instanceof Element)
            return new XmlElement2((Element) node2);
        return new XmlNode(node2);
    }

    /**
     * Like selectNodeNs, but every prefix-to-URI binding is taken from nsm.
     */
    public XmlNode selectNodeWithMap(HashMap nsm, String xpath)
    {
        XPath xp = new DefaultXPath(xpath);
        xp.setNamespaceContext(new SimpleNamespaceContext(nsm));
        Node node2 = xp.selectSingleNode(node);
        if (node2 == null)
            return null;
        if (node2 instanceof Element)
            return new XmlElement2((Element) node2);
        return new XmlNode(node2);
    }

    /**
     * Removes the node from its parent and wraps whatever detach returns in the matching wrapper
     * type.
     */
    public XmlNode detach()
    {
        Node node2 = node.detach();
        if (node2 == null)
            return null;
        if (node2 instanceof Element)
            return new XmlElement2((Element) node2);
        return new XmlNode(node2);
    }

    /**
      * Defines the content of this node.
     */
    public void setText(String text)
    {
        node.setText(text);
        return;
    }
}
