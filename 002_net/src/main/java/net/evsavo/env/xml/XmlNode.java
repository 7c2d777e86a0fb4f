package net.evsavo.env.xml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.env.TraceException;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;

/**
 *	A representation of an element or attribute in an XML document. An XmlNode object hides the underlying
 *	dom4j Node (the .node member). Elements and attributes (The Node type in dom4j) contain string values,
 *	like a tree node, that is their name or value. It is possible to change the value of an XmlNode.
 *	This will change the corresponding element or attribute in the data document.
 *
 *	Properties not supported: nodeType, nodeValue, parentNode
 *	Methods not supported: removeChild, replaceChild, appendChild, setNodeValue
 */
 
public class XmlNode
{
	/**
	 * This is the wrapped dom4j node. Subclasses cast it to Element or Document as needed.
	 */
	protected Node node;

	XmlNode(Node node)
	{
		this.node = node;
	}
	
	/**
	 * Returns true if the underlying Node (i.e. Element or Attribute) has a value.
	 *
	 */
	public boolean hasContent()
	{
		return node.hasContent();
	}

	/**
	 *	Returns the value of the node identified by a valid <em>xpath</em> parameter.
	 */
	public String selectValue(String xpath)
	{
		// Under XPath string rules, an expression matching nothing yields an empty string, not
		// null.
		return node.valueOf(xpath);
	}
	
	/**
	 *	Returns the string value of the receiving Node object.
	 */
	public String getText()
	{
		return node.getText();
	}
	
	/**
	 *	Returns the XML text of this node.
	 */
	public String getXml()
	{
		return node.asXML();
	}
	
	/**
	 *	Returns the node name.  For an element, this will be the local XML element name without
	 *	any namespace prefix or namespace URI.  For an attribute, this will be the XML attribute name
	 *	without any namespace prefix or namespace URI.
	 */
	public String getName()
	{
		return node.getName();
	}
		
	/**
	 *	Returns a list of the children Element objects of this node. If this Node object is not an element, a
	 *	runtime ClassCastException is thrown.
	 */
	public XmlNodeList getChildren()
	{
		// The Element cast also throws ClassCastException for an XmlDocument; use its root element
		// instead.
		return new XmlNodeList(((Element)node).elements());
	}
	
	/**
	 *	Returns the nodes identified by a valid <em>xpath</em> parameter. Both elements
	 *	and attributes are returned by the function.
	 */
	public XmlNodeList selectNodes(String xpath)
	{
		List nodes = node.selectNodes(xpath);
		TraceException.traceIf(nodes == null);
		if (nodes == null)
			return null;
		return new XmlNodeList(nodes);
	}
	
	/**
	 *	Returns the nodes identified by a valid <em>xpath</em> parameter, resolving the given namespace
	 *	prefix. Both elements and attributes are returned by the function.
	 */
	public XmlNodeList selectNodesWithNamespaces(String name, String nsUri, String xpath)
	{
		// Only one prefix is bound, so xpath must qualify names with that prefix. XPath 1.0 has no
		// default namespace, so names without a prefix match only elements in no namespace.
		XPath xp = new DefaultXPath(xpath);
		Map namespaces = new HashMap();
		namespaces.put(name, nsUri);
		xp.setNamespaceContext(new SimpleNamespaceContext(namespaces));
		List nodes = xp.selectNodes(node);
		if (nodes == null)
			return null;
		return new XmlNodeList(nodes);
	}
	
	/**
	 *	Returns the nodes identified by a valid <em>xpath</em> parameter, resolving the namespace
	 *	prefixes of the map (prefix to namespace URI).
	 */
	public XmlNodeList selectNodesWithContext(HashMap namespaces, String xpath)
	{
		XPath xp = new DefaultXPath(xpath);
		xp.setNamespaceContext(new SimpleNamespaceContext(namespaces));
		List nodes = xp.selectNodes(node);
		if (nodes == null)
			return null;
		return new XmlNodeList(nodes);
	}
	
	/**
	 *	Selects a single <em>Node</em> out of the code tree. The node to be selected is specified by the
	 *	<em>xpath</em> parameter.
	 */
	public XmlNode selectNode(String xpath)
	{
		Node n = node.selectSingleNode(xpath);
		if (n == null)
			return null;
		// Elements are wrapped as XmlElement so callers can cast the result for attribute access.
		if (n instanceof Element)
			return new XmlElement((Element)n);
		else
			return new XmlNode(n);
	}
	
	/**
	 *	Selects a single <em>Node</em> out of the code tree. The node to be selected is specified by the
	 *	<em>xpath</em> parameter.
	 */
	public XmlNode selectNodeWithNamespaces(String name, String nsUri, String xpath)
	{
		XPath xp = new DefaultXPath(xpath);
		Map namespaces = new HashMap();
		namespaces.put(name, nsUri);
		xp.setNamespaceContext(new SimpleNamespaceContext(namespaces));
		Node n = xp.selectSingleNode(node);
		if (n == null)
			return null;
		if (n instanceof Element)
			return new XmlElement((Element)n);
		else
			return new XmlNode(n);
	}
	
	/**
	 *	Selects a single <em>Node</em> out of the code tree, resolving the namespace prefixes of the
	 *	map (prefix to namespace URI).
	 */
	public XmlNode selectNodeWithContext(HashMap namespaces, String xpath)
	{
		XPath xp = new DefaultXPath(xpath);
		xp.setNamespaceContext(new SimpleNamespaceContext(namespaces));
		Node n = xp.selectSingleNode(node);
		if (n == null)
			return null;
		if (n instanceof Element)
			return new XmlElement((Element)n);
		else
			return new XmlNode(n);
	}
	
	/**
	 *	Removes this element from its parent
	 *
	 *	@return the detached node.
	 */
	public XmlNode detach()
	{
		// The wrapper returned is new; this object still points at the same detached node.
		Node n = node.detach();
		if (n == null)
			return null;
		if (n instanceof Element)
			return new XmlElement((Element)n);
		else
			return new XmlNode(n);
	}
	
	/**
	 *	Returns the parent element of this node, or null if it has none.
	 */
	public XmlNode getParent()
	{
		Element n = node.getParent();
		if (n == null)
			return null;
		return new XmlElement(n);
	}
	
	/**
	 *	Changes the string value of this node. If the node (i.e. element or attribute) originally had no value, a value is
	 *	created. 
	 */
	public void setText(String text)
	{
		node.setText(text);
	}

}
