/*
 * Wraps a dom4j Node and answers XPath queries against it. Every method that returns a single node
 * builds an XmlElement2 when the result is an Element and a plain XmlNode otherwise, so callers
 * can cast to XmlElement2 to edit. Lists are wrapped in XmlNodeList, which applies the same choice
 * lazily as it iterates.
 */
package net.evsavo.env.xml;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;

import net.evsavo.env.Diagnostics;

/**
 * Wrapper for nodes in an XML document.
 */
public class XmlNode {
	/**
	 * Shared with XmlElement2, which casts it to Element.
	 */
	protected Node node;

	XmlNode(Node node) {
		this.node = node;
	}

	public boolean hasContent() {
		return node.hasContent();
	}

	public String evaluateValue(String xpath) {
		// Returns the XPath expression's string value, evaluated with this node as the context.
		return node.valueOf(xpath);
	}

	public String getText() {
		return node.getText();
	}

	public String getXml() {
		return node.asXML();
	}

	public String getName() {
		return node.getName();
	}

	public XmlNodeList getChildren() {
		// Requires the node to be an Element; only element children are listed, not text or
		// comments.
		return new XmlNodeList(((Element)node).elements());
	}

	public XmlNodeList selectNodes(String xpath) {
		List x=node.selectNodes(xpath);
		Diagnostics.check(x == null);
		if (x == null)
			return null;
		return new XmlNodeList(x);
	}

	public XmlNodeList selectNodesWithNamespace(String namespacePrefix, String namespaceUri, String xpath) {
		// A prefixed expression such as "//s:rect" resolves "s" only through the namespace context
		// set below, never through the document's own prefixes.
		DefaultXPath path=new DefaultXPath(xpath);
		HashMap namespaces=new HashMap();
		// A single binding is built from the two arguments, for example prefix "s" to the caller's
		// SVG URI.
		namespaces.put(namespacePrefix, namespaceUri);
		SimpleNamespaceContext context=new SimpleNamespaceContext(namespaces);
		path.setNamespaceContext(context);

		List x=path.selectNodes(node);
		if (x == null)
			return null;
		return new XmlNodeList(x);
	}

	/**
	 * Like selectNodesWithNamespace, but the caller supplies every prefix-to-URI binding in the
	 * map.
	 */
	public XmlNodeList selectNodesWithContext(HashMap namespaces, String xpath) {
		DefaultXPath path=new DefaultXPath(xpath);
		SimpleNamespaceContext context=new SimpleNamespaceContext(namespaces);
		path.setNamespaceContext(context);

		List x=path.selectNodes(node);
		if (x == null)
			return null;
		return new XmlNodeList(x);
	}

	public XmlNode selectNode(String xpath) {
		// Only the first match in document order is returned; no match gives null.
		Node x=node.selectSingleNode(xpath);
		if (x == null)
			return null;
		if (x instanceof Element)
			return new XmlElement2((Element)x);
		else return new XmlNode(x);
	}

	public XmlNode selectNodeWithNamespace(String namespacePrefix, String namespaceUri, String xpath) {
		DefaultXPath path=new DefaultXPath(xpath);
		HashMap namespaces=new HashMap();
		namespaces.put(namespacePrefix, namespaceUri);
		SimpleNamespaceContext context=new SimpleNamespaceContext(namespaces);
		path.setNamespaceContext(context);

		Node x=path.selectSingleNode(node);
		if (x == null)
			return null;
		if (x instanceof Element)
			return new XmlElement2((Element)x);
		else return new XmlNode(x);
	}

	public XmlNode selectNodeWithContext(HashMap namespaces, String xpath) {
		DefaultXPath path=new DefaultXPath(xpath);
		SimpleNamespaceContext context=new SimpleNamespaceContext(namespaces);
		path.setNamespaceContext(context);

		Node x=path.selectSingleNode(node);
		if (x == null)
			return null;
		if (x instanceof Element)
			return new XmlElement2((Element)x);
		else return new XmlNode(x);
	}

	public XmlNode detach() {
		// Removes the node from its parent and wraps the node that was removed.
		Node x=node.detach();
		if (x == null)
			return null;
		if (x instanceof Element)
			return new XmlElement2((Element)x);
		else return new XmlNode(x);
	}

	public XmlNode getParent() {
		Element x=node.getParent();
		if (x == null)
			return null;
		if (x instanceof Element)
			return new XmlElement2((Element)x);
		else return new XmlNode(x);
	}

	public void setText(String newText) {
		node.setText(newText);
	}
}
