/*
 * Base wrapper around any dom4j Node, offering text access, serialisation and XPath selection.
 * Selection results are wrapped per node, as a DomElement when the node is an element, otherwise
 * as a plain DomNode. The namespaced variants build a DefaultXPath with a SimpleNamespaceContext
 * so prefixes in the expression resolve to the given URIs.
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

public class DomNode {
    /**
     * Protected so subclasses can cast it to Element or Document.
     */
    protected Node node;

    DomNode(Node node) {
        this.node = node;
    }

    public String evaluateString(String xpath) {
        // valueOf gives the XPath string value, e.g. "count(item)" on a node with three item
        // children yields "3".
        return node.valueOf(xpath);
    }

    public String getText() {
        return node.getText();
    }

    public String toXml() {
        return node.asXML();
    }

    public String getName() {
        return node.getName();
    }

    public NodeList getChildren() {
        // The cast fails with ClassCastException when this wraps a non-element, such as a document
        // node.
        return new NodeList(((Element) node).elements());
    }

    public NodeList selectNodeList(String xpath) {
        List list = node.selectNodes(xpath);
        Checks.check(list == null);
        return (list == null ? null : new NodeList(list));
    }

    public NodeList selectNodeListNs(String prefix, String uri, String xpath) {
        XPath xpathSelector = new DefaultXPath(xpath);
        HashMap map = new HashMap();
        // Only this one prefix is bound, e.g. prefix "s" lets the expression "//s:item" match;
        // unprefixed names in the expression still match no namespace.
        map.put(prefix, uri);
        xpathSelector.setNamespaceContext(new SimpleNamespaceContext(map));
        List list = xpathSelector.selectNodes(node);
        return (list == null ? null : new NodeList(list));
    }

    public DomNode selectNode(String xpath) {
        Node obj = node.selectSingleNode(xpath);
        if (obj == null) return null;
        return (obj instanceof Element) ? new DomElement((Element) obj) : new DomNode(obj);
    }

    public DomNode selectNodeNs(String prefix, String uri, String xpath) {
        XPath xpathSelector = new DefaultXPath(xpath);
        HashMap map = new HashMap();
        map.put(prefix, uri);
        xpathSelector.setNamespaceContext(new SimpleNamespaceContext(map));
        Node obj = xpathSelector.selectSingleNode(node);
        if (obj == null) return null;
        return (obj instanceof Element) ? new DomElement((Element) obj) : new DomNode(obj);
    }

    /**
     * The map holds prefix-to-URI pairs, letting one expression use several prefixes.
     */
    public DomNode selectNodeInContext(HashMap namespaces, String xpath) {
        XPath xpathSelector = new DefaultXPath(xpath);
        xpathSelector.setNamespaceContext(new SimpleNamespaceContext(namespaces));
        Node obj = xpathSelector.selectSingleNode(node);
        if (obj == null) return null;
        return (obj instanceof Element) ? new DomElement((Element) obj) : new DomNode(obj);
    }

    public DomNode detach() {
        // dom4j detach removes the node from its parent and returns the same node, now standalone.
        Node obj = node.detach();
        if (obj == null) return null;
        return (obj instanceof Element) ? new DomElement((Element) obj) : new DomNode(obj);
    }

    public void setText(String newValue) {
        node.setText(newValue);
    }
}
