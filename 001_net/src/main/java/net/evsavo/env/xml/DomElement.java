/*
 * Wraps a dom4j Element to read, set and remove attributes, with or without namespaces, and to
 * add, insert or move child elements. Each returned DomElement is a new wrapper over the same
 * underlying node, so changes made through it change this tree. Namespaced lookups match on local
 * name plus URI, while the plain variants match the qualified name as written.
 */
package net.evsavo.env.xml;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class DomElement extends DomNode {

    DomElement(Element el) {
        super(el);
    }

    public NamespaceList getNamespaces() {
        NamespaceList list = new NamespaceList();
        // declaredNamespaces covers only namespaces declared on this element itself, not those
        // inherited from ancestors.
        java.util.List nss = ((Element) node).declaredNamespaces();
        for (Iterator i = nss.iterator(); i.hasNext(); ) {
            Namespace ns = (Namespace) i.next();
            list.addNamespace(ns.getURI(), ns.getPrefix());
        }
        return list;
    }

    public String getQualifiedName2() {
        return ((Element) node).getQualifiedName();
    }

    public XmlEventList getAttributes() {
        XmlEventList list = new XmlEventList();
        for (Iterator i = ((Element) node).attributeIterator(); i.hasNext(); ) {
            Attribute a = (Attribute) i.next();
            // getName gives the local name, so prefix and URI are passed separately for each
            // attribute.
            list.addEvent(a.getNamespaceURI(), a.getNamespacePrefix(), a.getName(), a.getValue());
        }
        return list;
    }

    public String getAttributeValue(String qualifiedName) {
        return ((Element) node).attributeValue(qualifiedName);
    }

    public XmlAttribute2[] getAttributePairs() {
        java.util.List list = ((Element) node).attributes();
        ArrayList arr = new ArrayList();
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Attribute a = (Attribute) i.next();
            // The qualified name keeps any prefix, e.g. "xlink:href" rather than "href".
            arr.add(new XmlAttribute2(a.getQualifiedName(), a.getValue()));
        }
        // Passing a sized typed array makes toArray return XmlAttribute2[]; an element with no
        // attributes gives a zero-length array.
        return (XmlAttribute2[]) arr.toArray(new XmlAttribute2[arr.size()]);
    }

    public DomElement addChildElement(String namespaceUri, String qualifiedName) {
        // dom4j appends the new element after any existing content.
        Element el = ((Element) node).addElement(qualifiedName, namespaceUri);
        return new DomElement(el);
    }

    public DomElement appendChild(DomElement child) {
        Element item = (Element) child.node;
        // Detaching first moves the child out of its old parent; dom4j refuses to add a node that
        // still has a parent.
        item.detach();
        ((Element) node).add(item);
        return child;
    }

    public DomElement insertChildElementAt(int index, String namespaceUri, String qualifiedName) {
        Element el = (Element) node;
        // The element is created appended at the end, then detached and re-added through the live
        // elements() list, so it lands at index among child elements only; an index past the count
        // throws IndexOutOfBoundsException.
        Element child = el.addElement(qualifiedName, namespaceUri);
        child.detach();
        el.elements().add(index, child);
        return new DomElement(child);
    }

    public DomElement insertChildAt(int index, DomElement child) {
        ((Element) node).elements().add(index, (Element) child.node);
        return child;
    }

    public DomElement moveChildAt(int index, DomElement child) {
        Element item = (Element) child.node;
        item.detach();
        ((Element) node).elements().add(index, item);
        return child;
    }

    public boolean hasAttribute(String qualifiedName) {
        return ((Element) node).attribute(qualifiedName) != null;
    }

    public boolean hasNamespacedAttribute(String localname, String namespaceUri) {
        // QName identifies the attribute by local name and URI, so any prefix used in the document
        // still matches.
        QName qn = QName.get(localname, namespaceUri);
        return ((Element) node).attribute(qn) != null;
    }

    public String getAttributeValueOf(String qualifiedName) {
        return ((Element) node).attributeValue(qualifiedName);
    }

    public String getNamespacedAttributeValue(String localname, String namespaceUri) {
        QName qn = QName.get(localname, namespaceUri);
        return ((Element) node).attributeValue(qn);
    }

    public DomElement setAttribute(String qualifiedName, String value) {
        ((Element) node).addAttribute(qualifiedName, value);
        return this;
    }

    public DomElement setNamespacedAttribute(String localname, String namespaceUri, String value) {
        QName qn = QName.get(localname, namespaceUri);
        ((Element) node).addAttribute(qn, value);
        return this;
    }

    public void removeAttribute(String qualifiedName) {
        Attribute att = ((Element) node).attribute(qualifiedName);
        // An absent attribute is simply ignored.
        if (att != null)
            ((Element) node).remove(att);
    }

    public void removeNamespacedAttribute(String localname, String namespaceUri) {
        QName qn = QName.get(localname, namespaceUri);
        Attribute att = ((Element) node).attribute(qn);
        if (att != null)
            ((Element) node).remove(att);
    }

    public void addCData(String data) {
        ((Element) node).addCDATA(data);
    }

}
