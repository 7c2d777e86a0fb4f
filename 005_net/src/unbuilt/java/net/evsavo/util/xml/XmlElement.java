/*
 * Mutable XML tree node holding a tag name, optional text, ordered children and an attribute list.
 * FromXMLString encodes a string as UTF-8, parses it with XmlDocument, and copies the parsed
 * XmlElement2 tree recursively. During the copy, namespace declarations become ordinary xmlns
 * attributes. Searches cover either direct children by tag name or every descendant through the
 * inner depth-first Iterator. toString writes the tree back out as XML text, and an element's text
 * replaces its children in that output. equals compares tag, attributes and children recursively
 * but not text.
 */
package net.evsavo.util.xml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Stack;

import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.QualifiedName;
import net.evsavo.env.xml.NamespaceEntry;
import net.evsavo.env.xml.TinyException;

/**
 * An element within the Xml DOM.
 *
 */
public class XmlElement implements java.io.Serializable {
    private String tagName;
    /**
     * Null until set; once non-null, toString writes it instead of the children.
     */
    private String text;
    private ArrayList children = new ArrayList();
    /**
     * Created in the constructor, and addAttribute recreates it if it is null.
     */
    private XmlAttributeList attributes;

    public XmlElement(String tag) {
        tagName = tag;
        attributes = new XmlAttributeList();
    }

    /**
     * Both parse failures and encoding failures are rethrown as unchecked RuntimeException,
     * keeping the original as the cause.
     */
    public static XmlElement FromXMLString(String xml) {
        XmlDocument xmlDoc;
        try {
            xmlDoc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return add(xmlDoc.getRoot());
    }

    /**
     * Copies tag, attributes, namespace declarations and children, in that order; namespace
     * attributes therefore follow the regular ones. Each QualifiedName becomes an attribute named
     * by getQualifiedName with the value from getLocation.
     */
    private static XmlElement add(XmlElement2 el) {
        XmlElement xml = new XmlElement(el.getQualifiedName2());
        for (java.util.Iterator pso = el.getAttributes().iterator(); pso.hasNext(); ) {
            QualifiedName qn = (QualifiedName)pso.next();
            xml.addAttribute(new XmlAttribute(qn.getQualifiedName(), qn.getLocation()));
        }

        for (java.util.Iterator pso = el.getNamespaces().iterator(); pso.hasNext(); ) {
            NamespaceEntry qn = (NamespaceEntry)pso.next();

            String ns = "xmlns";
            // A null or empty prefix yields the default "xmlns"; a prefix "a" yields "xmlns:a".
            if (qn.getPrefix() != null && qn.getPrefix().length() > 0)
                ns = "xmlns:" + qn.getPrefix();
            xml.addAttribute(new XmlAttribute(ns, qn.getUri()));
        }

        for (java.util.Iterator ps = el.getChildren().iterator(); ps.hasNext(); ) {
            XmlElement2 ee = (XmlElement2)ps.next();
            // Recursion copies the children in their original order, so the whole subtree is
            // converted depth-first.
            xml.addChild(add(ee));
        }

        return xml;
    }

    // accessor methods
    public String getTagName() {
        return tagName;
    }


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Character data that arrives in pieces accumulates; the first call assigns directly, so no
     * "null" prefix appears.
     */
    public void addText(String cdata) {
        if (text == null)
            text = cdata;
        else
            text += cdata;
    }

    /**
     * Text is ignored here, so an element holding only text counts as empty.
     */
    public boolean isEmpty() {
        return attributes.size() == 0 && children.size() == 0;
    }

    public void addChild(XmlElement node) {
        children.add(node);
    }

    public void removeChild(XmlElement e) {
        children.remove(e);
    }

    /**
     * A negative index is silently ignored; an index at or past the size still throws from
     * ArrayList.
     */
    public void removeChild(int p) {
        if (p < 0)
            return;
        children.remove(p);
    }

    public void removeChildren() {
        children.clear();
    }

    /**
     * Searches direct children only and returns the first match or null; tagName must be non-null.
     */
    public XmlElement getFirstChild(String tagName) {
        for (java.util.Iterator ms = children.iterator(); ms.hasNext(); ) {
            XmlElement node = (XmlElement)ms.next();
            if (tagName.equals(node.getTagName()))
                return node;
        }
        return null;
    }

    /**
     * Unlike getFirstChild, a missing child throws NoSuchElementException instead of returning a
     * sentinel.
     */
    public int getFirstChildIndex(String tagName) {
        for (int n = 0; n < children.size(); n++) {
            XmlElement node = (XmlElement)children.get(n);
            if (tagName.equals(node.getTagName()))
                return n;
        }

        throw new NoSuchElementException();
    }

    /**
     * Does the element have the specified direct child.
     *
     * @param tagName The child tag name.
     * @return  true if there.
     */
    public boolean containsChild(String tagName) {
        return getFirstChild(tagName) != null;
    }

    /**
     * Returns the live list, so a caller's changes alter this element's children.
     */
    public ArrayList getChildren() {
        return children;
    }

    public int getNumChildren() {
        return children.size();
    }

    public java.util.Iterator createIterator() {
        return new XmlElement.Iterator(this);
    }

    /**
     * Example: with children [a,b,c], moving "a" gives [b,c,a]; a missing tag throws
     * NoSuchElementException.
     */
    public void moveElementToEnd(String child) {
        int i = getFirstChildIndex(child);
        XmlElement e = (XmlElement)children.get(i);
        children.remove(i);
        children.add(children.size(), e);
    }

    /**
     * Example: with children [a,b,c], moving "c" gives [c,a,b]; only the first child with that tag
     * is moved.
     */
    public void moveElementToFront(String child) {
        XmlElement e = (XmlElement)children.get(getFirstChildIndex(child));
        children.remove(getFirstChildIndex(child));
        children.add(0, e);
    }

    /**
     * Get the first occurance of the tag name in the tree below this element.
     *
     * @param tagName   The tag name to search for.
     * @return  The first instance found if it exists, null if not.
     */
    public XmlElement getFirstDescendent(String tagName) {
        // The iterator walks pre-order and excludes this element itself, so the match returned is
        // the first one in document order below it.
        for (java.util.Iterator ms = createIterator(); ms.hasNext(); ) {
            XmlElement e = (XmlElement)ms.next();
            if (tagName.equals(e.getTagName()))
                return e;
        }
        return null;
    }

    /**
     * Does the element have the specified flat descendent.
     *
     * @param tagName   The tag name to search for.
     * @return  true if there.
     */
    public boolean containsDescendent(String tagName) {
        return getFirstDescendent(tagName) != null;
    }

    public XmlAttributeList getAttributes() {
        return attributes;
    }

    public void addAttribute(XmlAttribute attr) {
        if (attributes == null)
            attributes = new XmlAttributeList();
        attributes.addAttribute(attr);
    }

    /**
     * Does the element have the specified attribute.
     *
     * @param name  The attribute.
     * @return  true if there.
     */
    public boolean containsAttribute(String name) {
        return attributes.containsAttribute(name);
    }

    public XmlAttribute getAttribute(String name) {
        return attributes.getAttribute(name);
    }

    /**
     * Get an attribute in a flat hierarchy below this element.
     *
     * @param tagName   The tag name to search for.
     * @param attrName  The attribute associated with the tag.
     * @return  The first instance found if it exists, null if not.
     */
    public XmlAttribute getFirstDescendentAttribute(String tagName, String attrName) {
        XmlElement e = getFirstDescendent(tagName);
        if (e != null && e.containsAttribute(attrName))
            return e.getAttribute(attrName);

        return null;
    }

    // create XML string from tree
    public String toString() {
        // The attribute string goes straight after the tag name with no separator added here.
        String s = "", b = attributes == null ? "" : attributes.toString();
        s += "<" + tagName + b + ">\n";
        // "&" is replaced first so the "&" in the "&lt;" and "&gt;" entities added next is not
        // escaped again.
        if (text != null)
            s += text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        else {
            for (ListIterator pr = children.listIterator(); pr.hasNext();) {
                XmlElement e = (XmlElement)pr.next();
                s += e.toString();
            }
        }
        s += "</" + tagName + ">\n";
        return s;
    }

    public String attrString() {
        return attributes.toString();
    }

    /**
     * Text is not compared, so two elements that differ only in text are equal.
     */
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj == this)
            return true;

        if (!(obj instanceof XmlElement))
            return false;

        XmlElement an = (XmlElement)obj;
        if (!tagName.equals(an.tagName))
            return false;

        if (!attributes.equals(an.attributes))
            return false;

        if (children.size() != an.children.size())
            return false;

        ListIterator ap = children.listIterator();
        for (ListIterator pq = an.children.listIterator(); ap.hasNext() && pq.hasNext();) {
            if (!((XmlElement)ap.next()).equals((XmlElement)pq.next()))
                return false;
        }

        return true;
    }

    /**
     * Derived only from the child count, which equals() also requires to match, so equal elements
     * share a hash.
     */
    public int hashCode() {
        return 1 + children.size();
    }

    public XmlElement getAttrList() {
        Checks.trap();
        return null;
    }

    /**
     * Pre-order depth-first walk over every descendant, using a stack of child iterators; the root
     * element passed in is never returned.
     */
    private class Iterator implements java.util.Iterator, java.io.Serializable {
        private Stack stack = new Stack();

        public Iterator(XmlElement node) {
            stack.push(node.getChildren().iterator());
        }

        public Object next() {
            if (hasNext()) {
                // After a node is returned, its children's iterator is pushed so they are visited
                // before that node's later siblings.
                Object obj = ((java.util.Iterator)stack.peek()).next();
                if (obj instanceof XmlElement)
                    stack.push(((XmlElement)obj).getChildren().iterator());

                return obj;
            }

            throw new NoSuchElementException();
        }

        public boolean hasNext() {
            if (stack.empty())
                return false;

            // Exhausted iterators are popped recursively until one has more items or the stack is
            // empty; finishing a deep branch may pop several levels in one call.
            if (!((java.util.Iterator)stack.peek()).hasNext()) {
                stack.pop();
                return hasNext();
            }
            else
                return true;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public static class XmlElementList extends LinkedList {

        public XmlElement getSecondLast() {
            // Lists with fewer than two items throw IndexOutOfBoundsException, e.g. size 1 asks
            // for get(-1).
            return (XmlElement)get(size() - 2);
        }
    }
}
