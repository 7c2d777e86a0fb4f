/*
 * Holds an in-memory XML tree: each element has a tag name, optional text, an attribute list and
 * an ordered list of child elements. FromXMLString parses a string through XmlDocument and copies
 * the parsed tree into these objects recursively. Callers then search, reorder or extend the tree
 * by tag name, either among direct children or over all descendants through a stack-based
 * pre-order iterator. toString writes the tree back as markup, and equals compares structure while
 * ignoring text.
 */
package net.evsavo.util.xml;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Stack;

import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlAttribute2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.NamespaceEntry;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.OfficeXmlUtil;

/**
 * A lightweight XML element: a tag name, text, attributes and child elements.
 */
public class XmlElement implements Serializable {

    private String tagName; // fully qualified tag name.
    private String text;
    /**
     * Ordered child XmlElement objects. getChildren hands out this same list, so changes made
     * through it change this element.
     */
    private ArrayList children;
    private XmlAttributeList attributes;

    public XmlElement(String tagName) {
        this.children = new ArrayList();
        this.tagName = tagName;
        this.attributes = new XmlAttributeList();
    }

    /**
     * Encodes the string as UTF-8 bytes for XmlDocument.parse and rethrows a parse or encoding
     * failure as a RuntimeException with the same message and cause. The result is the converted
     * root element.
     */
    public static XmlElement FromXMLString(String base) {
        XmlDocument doc;
        try {
            doc = XmlDocument.parse(new ByteArrayInputStream(base.getBytes("UTF8")));
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return add(doc.getRoot());

    }

    /**
     * Copies one parsed element and its whole subtree. Ordinary attributes come first. Each
     * namespace declaration then becomes an attribute named xmlns, or xmlns:p for a non-empty
     * prefix p, with the namespace URI as its value. Children keep their parsed order.
     */
    private static XmlElement add(XmlElement2 el) {
        XmlElement ret2 = new XmlElement(el.getQualifiedName2());
        java.util.Iterator attrIter = el.getAttributes().iterator();
        while (attrIter.hasNext()) {
            XmlAttribute2 obj = (XmlAttribute2) attrIter.next();
            ret2.addAttribute(new XmlAttribute(obj.getQualifiedName(), obj.getValue()));
        }
        java.util.Iterator nsIter = el.getNamespaces().iterator();
        while (nsIter.hasNext()) {
            NamespaceEntry obj = (NamespaceEntry) nsIter.next();
            String name = "xmlns";
            if (obj.getPrefix() != null && obj.getPrefix().length() > 0)
                name = "xmlns:" + obj.getPrefix();
            ret2.addAttribute(new XmlAttribute(name, obj.getUri()));
        }
        for (java.util.Iterator it = el.getChildren().iterator(); it.hasNext(); ) {
            XmlElement2 child = (XmlElement2) it.next();
            ret2.addChild(add(child));
        }
        return ret2;
    }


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
     * Appends to any existing text. On an element without text, the first call just stores the
     * argument, so adding 'a' then 'b' gives 'ab'.
     */
    public void addText(String text) {
        if (this.text == null)
            this.text = text;
        else
            this.text = this.text + text;
    }

    /**
     * Counts only attributes and children, so an element that holds nothing but text still reports
     * empty.
     */
    public boolean isEmpty() {
        return attributes.size() == 0 && children.size() == 0;
    }

    public void addChild(XmlElement newEl) {
        children.add(newEl);
    }


    /**
     * ArrayList.remove matches with equals, which here compares tag, attributes and children
     * structurally. The first structurally equal child is therefore removed, even if it is a
     * different object.
     */
    public void removeChild(XmlElement child) {
        children.remove(child);
    }

    public void removeChild(int index) {
        if (index >= 0)
            children.remove(index);
    }

    public void removeChildren() {
        children.clear();
    }

    /**
     * Searches direct children only, in order, and returns null when none has the tag. A null
     * tagName throws a NullPointerException once a child is checked.
     */
    public XmlElement getFirstChild(String tagName) {
        java.util.Iterator iter = children.iterator();
        while (iter.hasNext()) {
            XmlElement next = (XmlElement) iter.next();
            if (tagName.equals(next.getTagName()))
                return next;
        }
        return null;
    }

    /**
     * Unlike getFirstChild, a missing tag throws NoSuchElementException, which moveElementToEnd
     * and moveElementToFront pass on to their callers.
     */
    public int getFirstChildIndex(String tagName) {
        for (int i = 0; i < children.size(); ++i) {
            XmlElement next = (XmlElement) children.get(i);
            if (tagName.equals(next.getTagName()))
                return i;
        }
        throw new NoSuchElementException();
    }

    public boolean containsChild(String tagName) {
        return getFirstChild(tagName) != null;

    }

    public ArrayList getChildren() {
        return children;
    }

    public int getNumChildren() {
        return children.size();
    }

    /**
     * Visits every descendant of the root, but not the root itself, in pre-order. The stack holds
     * one child iterator per open level. next takes the following child from the top iterator and
     * pushes that child's own iterator, so its subtree is visited before its later siblings. For a
     * root with children A (holding B) and C, the order is A, B, C.
     */
    private class Iterator implements java.util.Iterator, Serializable {
        private Stack stack;

        public Iterator(XmlElement root) {
            stack = new Stack();
            stack.push(root.getChildren().iterator());
        }

        @Override
        public Object next() {
            if (hasNext()) {
                XmlElement next = (XmlElement) ((java.util.Iterator) stack.peek()).next();
                if (next instanceof XmlElement)
                    stack.push(next.getChildren().iterator());
                return next;
            } else
                throw new NoSuchElementException();
        }

        /**
         * Pops exhausted iterators until one still has a child or the stack is empty, so next can
         * rely on the top iterator having an element. The recursion goes at most one level per
         * tree depth.
         */
        @Override
        public boolean hasNext() {
            if (stack.empty())
                return false;
            else if (!((java.util.Iterator) stack.peek()).hasNext()) {
                stack.pop();
                return hasNext();
            } else {
                return true;
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public java.util.Iterator createIterator() {
        return new Iterator(this);
    }

    /**
     * Only the first direct child with the name moves, and the list size stays the same. Throws
     * NoSuchElementException if no child matches.
     */
    public void moveElementToEnd(String nodeName) {
        int index = getFirstChildIndex(nodeName);
        XmlElement node = (XmlElement) children.get(index);
        children.remove(index);
        children.add(children.size(), node);
    }

    public void moveElementToFront(String nodeName) {
        XmlElement node = (XmlElement) children.get(getFirstChildIndex(nodeName));
        children.remove(getFirstChildIndex(nodeName));
        children.add(0, node);
    }


    /**
     * Uses the pre-order iterator, so the first match in document order wins and the element
     * itself is never checked.
     */
    public XmlElement getFirstDescendent(String tagName) {
        java.util.Iterator iter = createIterator();
        while (iter.hasNext()) {
            XmlElement next = (XmlElement) iter.next();
            if (tagName.equals(next.getTagName()))
                return next;
        }
        return null;
    }

    public boolean containsDescendent(String tagName) {
        return getFirstDescendent(tagName) != null;
    }

    public void addToDescendent(String tagName, XmlElement child) {
        getFirstDescendent(tagName).addChild(child);
    }

    public XmlAttributeList getAttributes() {
        return attributes;
    }

    public void addAttribute(XmlAttribute attribute) {
        if (attributes == null)
            attributes = new XmlAttributeList();
        attributes.addAttribute(attribute);
    }

    /**
     * Adds all the given attributes.
     *
     * @param attrs The attributes.
     */
    public void addAttributes(OfficeXmlUtil.OfficeMLAttributes attrs) {
        for (int i = 0; i < attrs.getCount(); i++) {
            addAttribute(new XmlAttribute(attrs.getName(i), attrs.getValue3(i)));
        }
    }

    public boolean containsAttribute(String name) {
        return (attributes.containsAttribute(name));
    }

    public XmlAttribute getAttribute(String name) {
        return attributes.getAttribute(name);
    }

    /**
     * Looks only at the first descendant with elementTag. Returns null when that element is
     * missing or lacks the attribute, even if a later element with the same tag has it.
     */
    public XmlAttribute getFirstDescendentAttribute(String elementTag, String attrTag) {
        XmlElement el = getFirstDescendent(elementTag);
        if (el == null || !el.containsAttribute(attrTag))
            return null;
        return el.getAttribute(attrTag);
    }

    @Override
    public String toString() {
        String ret = "";
        String attrString = "";
        if (attributes == null)
            attrString = "";
        else
            attrString = attributes.toString();

        ret = "<" + tagName + attrString + ">\n";
        // Text takes precedence over children: when text is set, no child is written. Ampersands
        // are escaped first so that the ampersands added by &lt; and &gt; are not escaped again.
        // For example, 'a<b&c' becomes 'a&lt;b&amp;c'.
        if (text != null)
            ret = ret + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        else {
            ListIterator iter = children.listIterator();
            while (iter.hasNext()) {
                XmlElement next = (XmlElement) iter.next();
                ret = ret + next.toString();
            }
        }
        return ret + "</" + tagName + ">\n";
    }

    public String attrString() {
        return attributes.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        else if (obj == this)
            return true;
        else if (!(obj instanceof XmlElement))
            return false;
        // Equal means the same tag name, equal attribute lists, and the same children compared in
        // order and recursively; text is not compared. The size check above lets the paired walk
        // cover both lists completely.
        XmlElement toCompare = (XmlElement) obj;
        if (!tagName.equals(toCompare.tagName))
            return false;
        if (!attributes.equals(toCompare.attributes))
            return false;
        if (children.size() != toCompare.children.size())
            return false;
        ListIterator thisIter = children.listIterator();
        ListIterator otherIter = toCompare.children.listIterator();

        while (thisIter.hasNext() && otherIter.hasNext()) {
            XmlElement thisElement = (XmlElement) thisIter.next();
            XmlElement otherElement = (XmlElement) otherIter.next();
            if (!thisElement.equals(otherElement))
                return false;
        }
        return true;
    }

    /**
     * Uses only the child count, which equal elements always share, so it stays consistent with
     * equals even though many unequal elements collide.
     */
    @Override
    public int hashCode() {
        return 1 + children.size();
    }

    public XmlElement getAttrList() {
        DebugTrace.trace();
        return null;
    }

    public static class XmlElementList extends LinkedList {

        /**
         * Throws IndexOutOfBoundsException when the list has fewer than two elements. For [a, b,
         * c] it returns b.
         */
        public XmlElement getSecondToLast() {
            return (XmlElement) get(size() - 2);
        }

        public boolean containsTag(String name) {
            java.util.Iterator iter = descendingIterator();
            while (iter.hasNext()) {
                XmlElement next = (XmlElement) iter.next();
                if (next.getTagName().equals(name))
                    return true;
            }
            return false;
        }
    }


}
