/*
 * Wraps a dom4j Element and offers reads and edits of its namespaces, attributes and child
 * elements. Every method casts the inherited node to Element. addChild and insertChild wrap the
 * new element, while adoptChild, insertNode and moveNode return the wrapper passed in. The
 * attribute setters return this, so calls can be chained.
 */
package net.evsavo.env.xml;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class XmlElement2 extends XmlNode {
    XmlElement2(Element element) {
        super(element);
    }

    /**
     * Only namespaces declared on this element are listed, not those in scope from ancestors; each
     * one becomes a URI and prefix entry.
     */
    public XmlNamespaceMap getNamespaces() {
        XmlNamespaceMap map = new XmlNamespaceMap();

        List namespaces = ((Element) node).declaredNamespaces();
        for (Iterator it = namespaces.iterator(); it.hasNext();) {
            Namespace namespace = (Namespace) it.next();
            map.addNamespace(namespace.getURI(), namespace.getPrefix());
        }
        return map;
    }

    public String getQualifiedName2() {
        return ((Element) node).getQualifiedName();
    }

    public XmlAttributeMap getAttributes() {
        XmlAttributeMap map = new XmlAttributeMap();

        // Copies each attribute's namespace URI, prefix, local name and value into the map.
        Iterator atts = ((Element) node).attributeIterator();
        while (atts.hasNext()) {
            Attribute attr = (Attribute) atts.next();
            map.addAttribute(attr.getNamespaceURI(), attr.getNamespacePrefix(), attr.getName(), attr.getValue());
        }
        return map;
    }

    public String getAttributeValue(String name) {
        return ((Element) node).attributeValue(name);
    }

    /**
     * dom4j addElement takes the name first and the namespace URI second, the reverse of this
     * method's parameter order.
     */
    public XmlElement2 addChild(String ns, String name) {
        Element child = ((Element) node).addElement(name, ns);
        return new XmlElement2(child);
    }

    /**
     * Detaching first takes the child out of any current parent, because dom4j refuses to add an
     * element that already has one.
     */
    public XmlElement2 adoptChild(XmlElement2 child) {
        Element child2 = (Element) child.node;
        child2.detach();
        ((Element) node).add(child2);
        return child;
    }

    public XmlElement2 insertChild(int pos, String ns, String name) {
        Element parent = (Element) node;
        // addElement builds the child with its namespace; detaching it lets it be put at pos in
        // the live elements list, which writes through to the parent. A pos of 0 makes it the
        // first child element.
        Element child = parent.addElement(name, ns);
        child.detach();
        parent.elements().add(pos, child);
        return new XmlElement2(child);
    }

    public XmlElement2 insertNode(int pos, XmlElement2 child) {
        Element parent = (Element) node;
        // Unlike moveNode, this does not detach the child, so the child must not already have a
        // parent.
        parent.elements().add(pos, child.node);
        return child;
    }

    public XmlElement2 moveNode(int pos, XmlElement2 childElement) {
        Element child2 = (Element) childElement.node;
        child2.detach();
        ((Element) node).elements().add(pos, child2);
        return childElement;
    }

    public boolean hasAttribute(String name) {
        Attribute attribute = ((Element) node).attribute(name);
        boolean has = attribute != null;
        return has;
    }

    /**
     * The attribute is matched by name and namespace URI together; the prefix plays no part.
     */
    public boolean hasAttributeNs(String name, String nsUri) {
        Element element = (Element) node;
        Attribute attribute = (Attribute) element.attribute(QName.get(name, nsUri));
        boolean has = attribute != null;
        return has;
    }

    public String getAttributeByName(String name) {
        Element element = (Element) node;
        return element.attributeValue(name);
    }

    public String getAttributeValueNs(String name, String nsUri) {
        Element element = (Element) node;
        return element.attributeValue(QName.get(name, nsUri));
    }

    public XmlElement2 addAttribute2(String name, String value) {
        Element element = (Element) node;
        element.addAttribute(name, value);
        return this;
    }

    public XmlElement2 addAttributeNs(String name, String nsUri, String value) {
        Element element = (Element) node;
        QName qname = QName.get(name, nsUri);
        element.addAttribute(qname, value);
        return this;
    }

    public void removeAttribute(String name) {
        Element element = (Element) node;
        Attribute attribute = element.attribute(name);
        element.remove(attribute);
    }

    public void removeAttributeNs(String name, String nsUri) {
        Element element = (Element) node;
        Attribute attribute = element.attribute(QName.get(name, nsUri));
        element.remove(attribute);
    }
}
