/*
 * Builds and edits a mutable XML element tree in which each element has a name, optional text, an
 * ordered child list and an Attributes2 keyed by name. parse runs XmlDocument on a string and
 * converts its nodes recursively through fromNode; toString writes the tree back as markup.
 * Lookups by name either scan the direct children in order or walk all descendants depth first
 * through DescendantIterator, and in both cases the first match wins. ElementStack is a LinkedList
 * of elements with an ancestor test and a parent lookup.
 */
package net.evsavo.util.xml;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.NamespaceEntry;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttribute2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.OpenXmlFormat;

public class Element2 implements Serializable {
    private String name;
    private String text;
    private ArrayList<Element2> children;
    private Attributes2 attributes;

    public Element2(String name) {
        children = new ArrayList<Element2>();
        this.name = name;
        this.attributes = new Attributes2();
    }

    /**
     * Shares the clone's child list and attributes object instead of copying them, so a child or
     * attribute added through either element is seen by both; only the name and text are separate.
     */
    public Element2(Element2 clone) {
        this.name = clone.name;
        this.text = clone.text;
        this.children = clone.children;
        this.attributes = clone.attributes;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * A null text is simply replaced by the argument; otherwise "ab" followed by "c" gives "abc".
     */
    public void appendText(String text) {
        if (this.text == null) this.text = text;
        else this.text += text;
    }

    /**
     * Text is not considered, so an element with text but no attributes or children counts as
     * empty.
     */
    public boolean isEmpty() {
        return attributes.size() == 0 && children.size() == 0;
    }

    public void addChild(Element2 node) {
        children.add(node);
    }

    public void removeChild(Element2 node) {
        children.remove(node);
    }

    /**
     * A negative position is ignored; a position at or past the end throws
     * IndexOutOfBoundsException from ArrayList.
     */
    public void removeChildAt(int pos) {
        if (pos >= 0) children.remove(pos);
    }

    public void clearChildren() {
        children.clear();
    }

    /**
     * Looks only at direct children and returns the first one whose name matches exactly, or null
     * if none does.
     */
    public Element2 getChild(String name) {
        for (Element2 n : children) {
            if (name.equals(n.name)) return n;
        }
        return null;
    }

    /**
     * Throws NoSuchElementException rather than returning -1 when no child has the name.
     */
    public int indexOfChild(String name) {
        for (int i = 0; i < children.size(); ++i) {
            Element2 n = children.get(i);
            if (name.equals(n.name)) return i;
        }
        throw new NoSuchElementException();
    }

    public boolean hasChild(String name) {
        return getChild(name) != null;
    }

    /**
     * Returns the live list, so changes made by the caller alter this element.
     */
    public ArrayList<Element2> getChildren() {
        return children;
    }

    public int childCount() {
        return children.size();
    }

    public Iterator descendants() {
        return new DescendantIterator(this);
    }

    /**
     * Throws NoSuchElementException if no direct child has the name; only the first matching child
     * is moved.
     */
    public void moveToEnd(String nameInTree) {
        int pos = indexOfChild(nameInTree);
        Element2 node = children.get(pos);
        children.remove(pos);
        children.add(children.size(), node);
    }

    /**
     * Looks the index up twice; both calls give the same position because the list is unchanged
     * between them.
     */
    public void moveToStart(String nameInTree) {
        Element2 node = children.get(indexOfChild(nameInTree));
        children.remove(indexOfChild(nameInTree));
        children.add(0, node);
    }

    /**
     * The string is encoded as UTF-8 before parsing; both parser and encoding exceptions are
     * rethrown as RuntimeException with the original as cause.
     */
    public static Element2 parse(String text) {
        XmlDocument doc;
        try {
            doc = XmlDocument.parse(new ByteArrayInputStream(text.getBytes("UTF8")));
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return fromNode(doc.getRoot());
    }

    /**
     * Adds the ordinary attributes first, then each namespace entry as an attribute. A null or
     * empty prefix gives the name "xmlns", and prefix w gives "xmlns:w". Child elements are then
     * converted recursively.
     */
    private static Element2 fromNode(XmlElement2 root) {
        Element2 result = new Element2(root.getQualifiedName2());
        Iterator atrs = root.getAttributes().iterator();
        while (atrs.hasNext()) {
            XmlAttribute2 at = (XmlAttribute2) atrs.next();
            result.addAttribute(new Attribute2(at.getQualifiedName(), at.getValue()));
        }

        Iterator nss = root.getNamespaces().iterator();
        while (nss.hasNext()) {
            NamespaceEntry ns = (NamespaceEntry) nss.next();
            String name = "xmlns";
            if (ns.getPrefix() != null && ns.getPrefix().length() > 0)
                name += ":" + ns.getPrefix();
            result.addAttribute(new Attribute2(name, ns.getUri()));
        }

        Iterator ch = root.getChildren().iterator();
        while (ch.hasNext()) {
            result.addChild(fromNode((XmlElement2) ch.next()));
        }

        return result;
    }

    /**
     * Searches only below this element, never the element itself, in pre-order, so the first match
     * in document order is returned.
     */
    public Element2 findDescendant(String nameInTree) {
        Iterator it = descendants();
        while (it.hasNext()) {
            Element2 node = (Element2) it.next();
            if (nameInTree.equals(node.name)) return node;
        }
        return null;
    }

    public boolean hasDescendant(String nameInTree) {
        return findDescendant(nameInTree) != null;
    }

    /**
     * The named descendant must exist; otherwise the null result is dereferenced.
     */
    public void addChildTo(String nameInTree, Element2 n) {
        Element2 node = findDescendant(nameInTree);
        node.addChild(n);
    }

    public void addAttributes(OpenXmlFormat.XmlAttributeMap attrs) {
        for (int i = 0; i < attrs.size(); ++i) {
            addAttribute(new Attribute2(attrs.getKeyAt(i), attrs.getValueAt(i)));
        }
    }

    public boolean hasAttribute(String name) {
        return attributes.contains(name);
    }

    public Attribute2 getAttribute(String name) {
        return attributes.get(name);
    }


    /**
     * Returns null when the descendant is missing or lacks the attribute.
     */
    public Attribute2 getAttribute(String elementNameInTree, String attributeName) {
        Element2 node = findDescendant(elementNameInTree);
        if (node != null && node.hasAttribute(attributeName)) return node.getAttribute(attributeName);
        return null;
    }

    public void addAttribute(Attribute2 a) {
        if (attributes == null) attributes = new Attributes2();
        attributes.add(a);
    }

    public Attributes2 getAttributes() {
        return attributes;
    }

    public String formatAttributes() {
        return attributes.toString();
    }

    @Override
    public String toString() {
        // Text takes precedence over children: when text is set, no child is written. Each tag
        // ends with a newline, so an element a with attribute x=1 and one empty child b gives <a
        // x="1">, <b>, </b>, </a> on four lines.
        String result = "";
        String texta;

        if (attributes == null) texta = "";
        else texta = attributes.toString();

        result += "<" + name + texta + ">\n";

        if (text != null) {
            result += text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        } else {
            ListIterator it = children.listIterator();

            while (it.hasNext()) {
                Element2 newChild = (Element2) it.next();
                result += newChild.toString();
            }
        }

        result += "</" + name + ">\n";

        return result;
    }

    /**
     * Compares name, attributes and children in order; text is not compared.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;
        if (!(other instanceof Element2)) return false;

        Element2 otherNode = (Element2) other;

        if (!name.equals(otherNode.name))
            return false;

        if (!attributes.equals(otherNode.attributes))
            return false;

        if (children.size() != otherNode.children.size())
            return false;

        ListIterator it = children.listIterator();
        ListIterator itOther = otherNode.children.listIterator();

        while (it.hasNext() && itOther.hasNext()) {
            Element2 child = (Element2) it.next();
            Element2 otherChild = (Element2) itOther.next();

            if (!child.equals(otherChild))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 1 + children.size();
    }

    public static class ElementStack extends LinkedList<Element2> {

        /**
         * Walks from the last entry to the first and includes the last entry in the check.
         */
        public boolean hasAncestor(String elementName) {
            Iterator it = descendingIterator();
            while (it.hasNext()) {
                Element2 e = (Element2) it.next();
                if (e.getName().equals(elementName)) return true;
            }
            return false;
        }

        /**
         * Returns the second-to-last entry, so at least two entries are needed.
         */
        public Element2 parent() {
            return get(size() - 2);
        }
    }

    // Depth-first walk over all elements below the root
    private class DescendantIterator implements java.io.Serializable, Iterator {

        /**
         * Holds one child iterator per level being walked; the top of the stack is the deepest
         * level.
         */
        private java.util.Stack<Iterator> stack = new java.util.Stack<Iterator>();

        public DescendantIterator(Element2 root) {
            stack.push(root.getChildren().iterator());
        }

        @Override
        public Object next() {
            if (hasNext()) {
                Object result = stack.peek().next();
                if (result instanceof Element2) {
                    Element2 e = (Element2) result;
                    stack.push(e.getChildren().iterator());
                }
                return result;
            }
            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() {
            // Pops exhausted iterators until one has more elements or the stack is empty, so
            // hasNext itself changes the stack.
            if (stack.empty()) return false;

            if (!stack.peek().hasNext()) {
                stack.pop();
                return hasNext();
            }

            return true;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns null whenever Diagnostics.throwIfDebug returns normally.
     */
    public Element2 unsupported() {
        Diagnostics.throwIfDebug();
        return null;
    }
}
