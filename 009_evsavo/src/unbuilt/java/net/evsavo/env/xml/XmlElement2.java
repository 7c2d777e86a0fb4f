/*
 * Element wrapper over a dom4j Element, reached through XmlNode's casts of the shared node field.
 * Reads copy namespace declarations and attributes into NamespaceList, AttributeList or
 * QualifiedName arrays. Edits change the underlying dom4j tree in place and return wrappers around
 * the nodes they touch, so calls can be chained.
 */
package net.evsavo.env.xml;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * A subclass of XmlNode that represents an element.
 */
public class XmlElement2 extends XmlNode {
	XmlElement2(Element node) {
		super(node);
	}

	/**
	 * Lists only the namespaces declared on this element, not those inherited from ancestors, each
	 * added as URI then prefix.
	 */
	public NamespaceList getNamespaces() {
		NamespaceList list=new NamespaceList();
		Iterator it=((Element)node).declaredNamespaces().iterator();
		while (it.hasNext()) {
			Namespace namespace=(Namespace)it.next();
			list.addNamespace(namespace.getURI(), namespace.getPrefix());
		}
		return list;
	}

	public String getQualifiedName2() {
		return ((Element)node).getQualifiedName();
	}

	/**
	 * Copies each attribute's namespace URI, prefix, local name and value, in the element's
	 * attribute order.
	 */
	public AttributeList getAttributes() {
		AttributeList list=new AttributeList();
		Iterator it=((Element)node).attributeIterator();
		while (it.hasNext()) {
			Attribute item=(Attribute)it.next();
			list.add(item.getNamespaceURI(), item.getNamespacePrefix(), item.getName(), item.getValue());
		}
		return list;
	}

	public String getAttributeValue(String attributeName) {
		return ((Element)node).attributeValue(attributeName);
	}

	/**
	 * Pairs each attribute's qualified name with its value; an element without attributes yields
	 * an empty array.
	 */
	public QualifiedName[] getAttributeArray() {
		ArrayList qnames=new ArrayList();
		Iterator it=((Element)node).attributes().iterator();
		while (it.hasNext()) {
			Attribute item=(Attribute)it.next();
			qnames.add(new QualifiedName(item.getQualifiedName(), item.getValue()));
		}
		QualifiedName[] array=new QualifiedName[qnames.size()];
		return (QualifiedName[])qnames.toArray(array);
	}

	public XmlElement2 addChildElement(String namespace, String localName) {
		// The new child is appended after any existing content, in the given namespace.
		Element elem=((Element)node).addElement(localName, namespace);
		return new XmlElement2(elem);
	}

	public XmlElement2 appendChild(XmlElement2 element) {
		Element elem=(Element)element.node;
		// dom4j refuses to add a node that still has a parent, so the element is first removed
		// from wherever it sits.
		elem.detach();
		((Element)node).add(elem);
		return element;
	}

	public XmlElement2 insertChildElement(int pos, String namespace, String localName) {
		// The child is created through addElement and then detached, so that it can be placed at
		// pos instead of at the end.
		Element elem=((Element)node).addElement(localName, namespace);
		elem.detach();
		((Element)node).elements().add(pos, elem);
		return new XmlElement2(elem);
	}

	public XmlElement2 insertChild(int pos, XmlElement2 element) {
		Element elem=(Element)element.node;
		elem.detach();
		((Element)node).elements().add(pos, elem);
		return element;
	}

	/**
	 * Follows the same steps as insertChild, so an element already under this parent is moved to
	 * pos.
	 */
	public XmlElement2 relocateChild(int pos, XmlElement2 element) {
		Element elem=(Element)element.node;
		elem.detach();
		((Element)node).elements().add(pos, elem);
		return element;
	}

	public boolean hasAttribute(String attributeName) {
		return ((Element)node).attribute(attributeName) != null;
	}

	public boolean hasAttributeNs(String localName, String namespace) {
		return ((Element)node).attribute(QName.get(localName, namespace)) != null;
	}

	public String readAttributeValue(String attributeName) {
		return ((Element)node).attributeValue(attributeName);
	}

	public String readAttributeValueNs(String localName, String namespace) {
		return ((Element)node).attributeValue(QName.get(localName, namespace));
	}

	public XmlElement2 setAttribute(String attributeName, String value) {
		((Element)node).addAttribute(attributeName, value);
		return this;
	}

	public XmlElement2 setAttributeNs(String localName, String namespace, String value) {
		((Element)node).addAttribute(QName.get(localName, namespace), value);
		return this;
	}

	public void removeAttribute(String attributeName) {
		((Element)node).remove(((Element)node).attribute(attributeName));
	}

	public void removeAttributeNs(String localName, String namespace) {
		((Element)node).remove(((Element)node).attribute(QName.get(localName, namespace)));
	}

	public void addCData(String x) {
		((Element)node).addCDATA(x);
	}

	public void addText2(String x) {
		((Element)node).addText(x);
	}

	public String toXml() {
		return node.asXML();
	}

}
