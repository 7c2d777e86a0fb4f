/*
 * Wraps a dom4j element and offers reading, editing and moving operations that act directly on the
 * wrapped tree. Results come back as fresh wrappers around dom4j nodes, so two wrappers may refer
 * to the same element. Attribute lookups come in two forms: by plain name, and by local name plus
 * namespace URI through a dom4j QName.
 */
package net.evsavo.env.xml;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Abstraction of dom4j XML elements.
 *
 */
public class XmlElement2 extends XmlNode
{
    XmlElement2(Element element)
    {
        super(element);
    }

    /**
     * Lists only the namespaces declared on this element, in dom4j's order.
     */
    public NamespaceList getNamespaces()
    {
        NamespaceList result = new NamespaceList();
        Iterator iter = ((Element)node).declaredNamespaces().iterator();
        while (iter.hasNext())
        {
            Namespace ns = (Namespace) iter.next();
            result.addNamespace(ns.getURI(), ns.getPrefix());
        }
        return result;
    }

    public String getQualifiedName2()
    {
        return ((Element)node).getQualifiedName();
    }

    public XmlEventList getAttributes()
    {
        XmlEventList result = new XmlEventList();
        Iterator iter = ((Element)node).attributeIterator();
        while (iter.hasNext())
        {
            Attribute attr = (Attribute) iter.next();
            result.addEvent(attr.getNamespaceURI(), attr.getNamespacePrefix(),
                    attr.getName(), attr.getValue());
        }
        return result;
    }

    /**
     * Returns the value of the attribute with the given name, or null if the
     * element has no such attribute.
     */
    public String getAttributeValue(String name)
    {
        return ((Element)node).attributeValue(name);
    }

    /**
     * Each pair is built from the qualified name, which the two-argument XmlAttribute2 constructor
     * splits again; the namespace URI is not carried over.
     */
    public XmlAttribute2[] getAttributePairs()
    {
        ArrayList list = new ArrayList();
        Iterator iter = ((Element)node).attributeIterator();
        while (iter.hasNext())
        {
            Attribute attr = (Attribute) iter.next();
            String name = attr.getQualifiedName();
            list.add(new XmlAttribute2(name, attr.getValue()));
        }
        return (XmlAttribute2[]) list.toArray(new XmlAttribute2[list.size()]); 
    }

    /**
     * tag is passed as the qualified name and ns as the namespace URI of the new last child.
     */
    public XmlElement2 addChild(String ns, String tag)
    {
        Element elem = ((Element)node).addElement(tag, ns);
        return new XmlElement2(elem);
    }

    /**
     * Detaching first takes elem out of any former parent, so an element that already has a parent
     * is moved here.
     */
    public XmlElement2 appendChild(XmlElement2 elem)
    {
        Element element = (Element) elem.node;
        element.detach();
        ((Element)node).add(element);
        return elem;
    }

    /**
     * index counts element children only, since elements() leaves out text and other node kinds.
     */
    public XmlElement2 insertChild(int index, String ns, String tag)
    {
        Element parent = (Element) node;
        Element child = parent.addElement(tag, ns);
        // detach the new child so it can be inserted at the given index
        child.detach();
        parent.elements().add(index, child);
        return new XmlElement2(child);
    }

    /**
     * Inserts elem as it is, without the detach step that insertElementAt performs.
     */
    public XmlElement2 insertElement(int index, XmlElement2 elem)
    {
        ((Element)node).elements().add(index, (Element) elem.node);
        return elem;
    }

    public XmlElement2 insertElementAt(int index, XmlElement2 child)
    {
        Element element = (Element) child.node;
        element.detach();
        ((Element)node).elements().add(index, element);
        return child;
    }

    /**
     * ns is matched as an attribute name, not as a namespace.
     */
    public boolean hasAttribute(String ns)
    {
        return ((Element)node).attribute(ns) != null;
    }

    public boolean hasAttributeNs(String tag, String ns)
    {
        return ((Element) node).attribute(QName.get(tag, ns)) != null;
    }

    public String readAttribute(String name)
    {
        return ((Element)node).attributeValue(name);
    }

    public String readAttributeNs(String tag, String ns)
    {
        return ((Element) node).attributeValue(QName.get(tag, ns));
    }

    public XmlElement2 addAttribute2(String name, String value)
    {
        ((Element)node).addAttribute(name, value);
        return this;
    }

    public XmlElement2 addAttributeNs(String tag, String ns, String value)
    {
        ((Element) node).addAttribute(QName.get(tag, ns), value);
        return this;
    }

    /**
     * The removal is skipped when no attribute matches, so an unknown name changes nothing.
     */
    public void removeAttribute(String name)
    {
        Attribute att = ((Element)node).attribute(name);
        if (att != null)
            ((Element)node).remove(att);
    }

    public void removeAttributeNs(String tag, String ns)
    {
        Attribute att = ((Element)node).attribute(QName.get(tag, ns));
        if (att != null)
            ((Element)node).remove(att);
    }

    public void addCData(String data)
    {
        ((Element)node).addCDATA(data);
    }

    public void addText2(String x)
    {
        ((Element)node).addText(x);
    }

    public String toXml()
    {
        return node.asXML();
    }

    public XmlElement2 copy()
    {
        return new XmlElement2(((Element)node).createCopy());
    }

    /**
     * The position comes from ref's index among all content, text included. If ref is not in the
     * content, indexOf gives -1 and elem goes first.
     */
    public void insertAfter(XmlElement2 ref, XmlElement2 elem)
    {
        java.util.List content = ((Element)node).content();
        content.add(content.indexOf(ref.node) + 1, elem.node);
    }

    /**
     * Iterates over a copy, so removing from the element does not disturb the traversal of its
     * live child list.
     */
    public void clearChildren()
    {
        Iterator iter = new ArrayList(((Element)node).elements()).iterator();
        while (iter.hasNext())
            ((Element)node).remove((Element) iter.next());
    }

    /**
     * Removes only the extra namespace declarations; the element's own namespace stays.
     */
    public void clearNamespaces()
    {
        Iterator iter = new ArrayList(((Element)node).additionalNamespaces()).iterator();
        while (iter.hasNext())
            ((Element)node).remove((Namespace) iter.next());
    }
}
