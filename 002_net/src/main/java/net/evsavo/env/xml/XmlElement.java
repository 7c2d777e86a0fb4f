package net.evsavo.env.xml;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 *	A representation of an Element in an XML document. The Element type is just like an
 *	tree node, except that it also contains attributes, which are name-value pairs.
 */
 
public class XmlElement extends XmlElement2
{
	XmlElement(Element element)
	{
		super(element);
	}
	
	/**
	 *	Returns the value of the named attribute.
	 */
	public String getAttribute(String attribute)
	{
		return ((Element)node).attributeValue(attribute);
	}


	/**
	 *	Adds a child element to the current element. 
	 *
	 *	@param nsUri: the namespace URI 
	 *	@param qname: the fully qualified name of the element 
	 *
	 *	@return a reference to the new element for further manipulation
	 *	@throw IllegalArgumentException
	 */
	public XmlElement addChild(String nsUri, String qname)
	{
		// dom4j takes the qualified name first and the namespace URI second, the reverse of this
		// method's parameters. A prefix in qname is bound to nsUri.
		return new XmlElement(((Element)node).addElement(qname, nsUri));
	}

	/**
	 *	Adds an existing element as a child.  This will remove the element from its current location.
	 *	If successful, this element will be the only parent.
	 */
	public XmlElement adoptChild(XmlElement elem)
	{
		Element child = (Element)elem.node;
		// The child is detached first because dom4j refuses to add a node that still has a parent.
		// Afterwards this element is its only parent.
		child.detach();
		((Element)node).add(child);
		return elem;
	}

	/**
	 *	Inserts a child element at the requested ordinal position of this element.
	 *	This shifts the element that previously occupied the slot and all elements after it one position
	 *	further along.
	 *
	 *	@param nsUri the namespace URI
	 *	@param qname the fully qualified name of the element
	 *
	 *	@throw IllegalArgumentException
	 */
	public XmlElement insertChild(int ordinal, String nsUri, String qname)
	{
		Element thiz = (Element)node;
		Element child = thiz.addElement(qname, nsUri);
		// addElement can only append, so the new child is detached and then reinserted through the
		// element list. Ordinal counts child elements only, from 0 to the current element count.
		child.detach();
		thiz.elements().add(ordinal, child);
		return new XmlElement(child);
	}

	/**
	 *	Inserts an existing element as a child, at the requested ordinal position.
	 */
	public XmlElement insertExistingChild(int ordinal, XmlElement elem)
	{
		Element thiz = (Element)node;
		// Ordinal counts child elements only, not text or comments, so the slot is relative to the
		// elements() list.
		((Element) elem.node).detach();
		thiz.elements().add(ordinal, (Element) elem.node);
		return elem;
	}

	/**
	 *	Returns true if the named attribute exists.
	 */
	public boolean hasAttribute(String attribute)
	{
		// dom4j returns null for a missing attribute, so absence is tested rather than an empty
		// value.
		return ((Element)node).attribute(attribute) != null;
	}
	
	/**
	 *	Returns true if the named attribute exists.
	 */
	public boolean hasNamespacedAttribute(String name, String nsUri)
	{
		return ((Element)node).attribute(QName.get(name, nsUri)) != null;
	}
	
	/**
	 *	Returns the value of the named attribute.
	 */
	public String getAttributeValue(String attribute)
	{
		return ((Element)node).attributeValue(attribute);
	}
	
	/**
	 *	Returns the value of the named attribute.
	 */
	public String getNamespacedAttribute(String name, String nsUri)
	{
		return ((Element)node).attributeValue(QName.get(name, nsUri));
	}
	
	/**
	 *	Sets the attribute with the named name to the specified value.
	 *
	 *	@param attName	the QName of the attribute
	 *	@param attValue	the new value for the attribute
	 */
	public XmlElement setAttribute(String attName, String attValue)
	{
		((Element)node).addAttribute(attName, attValue);
		// Returning this lets calls be chained. A null value makes dom4j remove the attribute
		// rather than set it.
		return this;
	}

	/**
	 *	Sets the attribute with the named name to the specified value.
	 *	Pass null for the attValue to remove the attribute.
	 *
	 *	@param attName	the name of the attribute
	 *	@param nsUri	the namespace URI of the attribute
	 *	@param attValue	the new value for the attribute
	 *
	 *	@throw IllegalArgumentException
	 */
	public XmlElement setNamespacedAttribute(String attName, String nsUri, String attValue)
	{
		((Element)node).addAttribute(QName.get(attName, nsUri), attValue);
		return this;
	}
	
	/**
	 * Removes the attribute mapped to the given name in this element.
	 *
	 *	@param attName	the name of the attribute
	 */
	public void removeAttribute(String attName)
	{
		Attribute att = ((Element)node).attribute(attName);
		if (att != null)
			((Element)node).remove(att);
	}
}
