/*
 * Holds an XML element tree in memory; each node has a tag name, optional text, an ordered list of
 * children and a name-keyed attribute set. parse reads a string with the XmlDocument parser and
 * converts each parsed node recursively, turning its namespace declarations back into xmlns
 * attributes. Lookups search either the direct children in order or all descendants depth-first
 * through DescendantIterator, and toString writes the tree back out as markup. XmlElementPath
 * keeps the chain of open elements from the root down to the current one.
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
import java.util.Stack;

import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.NamespaceEntry;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.BaseParser;

/**
 * A class to hold XML elements as a Tree of nodes
 */

public class XmlElement2 implements Serializable {
    private String tagName;
    private String text;
    /**
     * Kept in document order; toString, equals and the descendant search all depend on this order.
     */
    private ArrayList<XmlElement2> children;
    private XmlAttributes attributes;

    public XmlElement2(String tag) {
        children = new ArrayList<XmlElement2>();
        this.tagName = tag;
        attributes = new XmlAttributes();
    }


    /**
     * The new element shares the source's children list and attribute set, so a child or attribute
     * added through either element shows up in both.
     */
    public XmlElement2(XmlElement2 src) {
        tagName = src.tagName;
        text = src.text;
        children = src.children;
        attributes = src.attributes;
    }

    /**
     * The string is encoded as UTF-8 before parsing; parser and encoding failures are both
     * rethrown unchecked.
     */
    public static XmlElement2 parse(String xmlString) {
        XmlDocument tinyDoc;

        try {
            tinyDoc = XmlDocument.parse(new ByteArrayInputStream(xmlString.getBytes("UTF8")));
        } catch (TinyException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        return convert(tinyDoc.getRoot());
    }

    /**
     * Attributes are added first, then namespace declarations: a null or empty prefix gives plain
     * "xmlns", prefix "a" gives "xmlns:a". Children are then converted recursively in their parsed
     * order.
     */
    private static XmlElement2 convert(net.evsavo.env.xml.XmlElement2 rootElem) {


        XmlElement2 root = new XmlElement2(rootElem.getName());

        Iterator attrIter = rootElem.getAttributes().iterator();
        while (attrIter.hasNext()) {
            net.evsavo.env.xml.XmlAttribute2 attr = (net.evsavo.env.xml.XmlAttribute2)attrIter.next();
            root.addAttribute(new XmlAttribute2(attr.getQualifiedName(), attr.getValue()));
        }

        Iterator nsIter = rootElem.getNamespaces().iterator();
        while (nsIter.hasNext()) {
            NamespaceEntry ns = (NamespaceEntry)nsIter.next();
            String decl = "xmlns";
            if (ns.getPrefix() != null && ns.getPrefix().length() > 0)
                decl += ":" + ns.getPrefix();
            root.addAttribute(new XmlAttribute2(decl, ns.getUri()));
        }

        Iterator childIter = rootElem.getChildren().iterator();
        while (childIter.hasNext()) {
            net.evsavo.env.xml.XmlElement2 childElem = (net.evsavo.env.xml.XmlElement2)childIter.next();
            root.addChild(convert(childElem));
        }
        return root;
    }

    public String getTagName() {
        return tagName;
    }

    public String getText() {
        return text;
    }

    public void setText(String toSet) {
        text = toSet;
    }

    public void appendText(String toAdd) {
        if (this.text == null)
            this.text = toAdd;
        else
            this.text += toAdd;
    }

    /**
     * Text is not considered, so an element holding only text counts as empty.
     */
    public boolean isEmpty() {
        return attributes.size() == 0 && children.size() == 0;
    }

    public void addChild(XmlElement2 child) {
        children.add(child);
    }

    public void removeChild (XmlElement2 child) {
        children.remove(child);
    }
    
    /**
     * A negative index is ignored, while an index past the end still makes the list throw.
     */
    public void removeChildAt (int index) {
        if (index >= 0) {
            children.remove(index);
        }
    }

    public void clearChildren() {
        children.clear();
    }

    /**
     * Searches direct children only and returns the first with that tag, or null.
     */
    public XmlElement2 findChild(String tag) {
        for (XmlElement2 child : children) {
            if (tag.equals(child.getTagName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Signals absence by throwing NoSuchElementException rather than returning -1, so moveToEnd
     * and moveToStart throw for a tag that isn't there.
     */
    public int indexOfChild(String tag) {
        for (int k=0;k< children.size(); k++) {
            if (tag.equals(children.get(k).getTagName())) {
                return k;
            }
        }
        throw new NoSuchElementException();
    }

    public boolean hasChild(String tag) {
        return findChild(tag) != null;
    }

    public ArrayList<XmlElement2> getChildren() {
        return children;
    }

    public int childCount() {
        return children.size();
    }

    public Iterator descendants() {
        return new DescendantIterator(this);
    }

    /**
     * Only the first child with this tag is moved; the other children keep their relative order.
     */
    public void moveToEnd(String tagName) {
        int childIndex = indexOfChild(tagName);
        XmlElement2 temp = children.get(childIndex);
        children.remove(childIndex);
        children.add(children.size(), temp);
    }

    public void moveToStart(String tagName) {
        XmlElement2 temp = children.get(indexOfChild(tagName));
        children.remove(indexOfChild(tagName));
        children.add(0, temp);
    }


    /**
     * Walks depth-first in pre-order and never tests this element itself, only the elements below
     * it.
     */
    public XmlElement2 findDescendant(String tagName) {
        Iterator iterator = descendants();
        while (iterator.hasNext()) {
            XmlElement2 temp = (XmlElement2)iterator.next();
            if (tagName.equals(temp.getTagName())) {
                return temp;
            }
        }
        return null;
    }

    public boolean hasDescendant(String tagName) {
        return findDescendant(tagName) != null;
    }

    /**
     * If no descendant has that tag, parent is null and addChild throws NullPointerException.
     */
    public void addDescendant(String descendentTag, XmlElement2 toAdd) {
        XmlElement2 parent = findDescendant(descendentTag);
        parent.addChild(toAdd);
    }

    public XmlAttributes getAttributes() {
        return attributes;
    }

    /**
     * The attribute set is created here if it is missing, and an attribute with the same name
     * replaces the one already there.
     */
    public void addAttribute(XmlAttribute2 toAdd) {
        if (attributes == null)
            attributes = new XmlAttributes();
        attributes.add(toAdd);
    }

    public void addAttributes(BaseParser.AttributeMap attrs) {
        for (int i = 0; i < attrs.size(); i++) {
            addAttribute(new XmlAttribute2(attrs.nameAt(i), attrs.valueAt(i)));
        }
    }

    public boolean hasAttribute(String attrName) {
        return attributes.has(attrName);
    }

    public XmlAttribute2 getAttribute(String name) {
        return attributes.get(name);
    }

    public XmlAttribute2 getDescendantAttribute(String tagName, String attrName) {
        XmlElement2 element = findDescendant(tagName);
        if ((element != null) && element.hasAttribute(attrName)) {
            return element.getAttribute(attrName);
        } else {
            return null;
        }
    }

    /**
     * When text is set, only the text is written and the children are skipped; each start and end
     * tag is followed by a newline.
     */
    @Override
    public String toString() {
        String result = "";
        String attrs;
        if (attributes == null) {
            attrs = "";
        } else {
            attrs = attributes.toString();
        }

        result = "<" + tagName + attrs + ">\n";

        if (text != null) {
            result += escapeText(text);
        } else {
            ListIterator li = children.listIterator();
            while (li.hasNext()) {
                XmlElement2 next = (XmlElement2)li.next();
                result += next.toString();
            } 
        }

        result += "</" + tagName + ">\n";

        return result;
    }

    /**
     * The ampersand is replaced first so that the ampersands of the new entities are not escaped a
     * second time.
     */
    private static String escapeText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String attributesString() {
        return attributes.toString();
    }

    /**
     * Compares tag name, attributes and children in order, recursively; text is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof XmlElement2)) {
            return false;
        }

        XmlElement2 test = (XmlElement2)o;

        if (!this.tagName.equals(test.tagName)) {
            return false;
        }

        if (!attributes.equals(test.attributes)) {
            return false;
        }

        if (this.children.size() != test.children.size()) {
            return false;
        }

        ListIterator myList = children.listIterator();
        ListIterator testList = test.children.listIterator();
        while (myList.hasNext() && testList.hasNext()) {
            XmlElement2 mine = (XmlElement2)myList.next();
            XmlElement2 theirs = (XmlElement2)testList.next();

            if (!mine.equals(theirs)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Agrees with equals, since equal elements always have the same number of children.
     */
    @Override
    public int hashCode() {
        return 1 + children.size();
    }

    public XmlElement2 unavailable() {
    	Checks.unexpected();
    	return null;
    }

    // A linked list of elements from the root down, the last one being the current element.
    public static class XmlElementPath extends LinkedList<XmlElement2> {
        /**
         * The element before the last one; a path with fewer than two elements makes get throw
         * IndexOutOfBoundsException.
         */
        public XmlElement2 parent() {
            return get(size() - 2);
        }

        public XmlElement2 getParent() {
            return parent();
        }

        /**
         * The pptx handlers take the enclosing element with peek, so on this path it gives the
         * parent rather than the root (the head of the list).
         */
        @Override
        public XmlElement2 peek() {
            return parent();
        }

        public XmlElement2 getParentElement() {
            return parent();
        }

        public XmlElement2 getOuter() {
            return parent();
        }
        /**
         * Walks from the current element back up to the root and stops at the first match.
         */
        public boolean containsTag(String tagName) {
            Iterator<XmlElement2> it = descendingIterator();
            while (it.hasNext()) {
                XmlElement2 nd = it.next();
                if (nd.getTagName().equals(tagName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Keeps a stack of child iterators, one per level being walked. For a root with children A
     * (holding B) and C, it yields A, B, C.
     */
    private class DescendantIterator implements Serializable, Iterator {

        private Stack<Iterator> stack;

        public DescendantIterator(XmlElement2 root) {
            stack = new Stack<Iterator>();
            stack.push(root.getChildren().iterator());
        }

        @Override
        public Object next() {
            // Going through hasNext first discards exhausted iterators, so peek always returns one
            // that still has elements.
            if (!hasNext()) throw new NoSuchElementException();
            Iterator iterator = stack.peek();
            XmlElement2 component = (XmlElement2)iterator.next();
            if (component instanceof XmlElement2) {
                // Pushing the returned element's children means its subtree is walked before its
                // next sibling, which gives pre-order.
                stack.push(component.getChildren().iterator());
            }
            return component;
        }

        /**
         * Pops exhausted iterators one level at a time until one still has elements or the stack
         * is empty.
         */
        @Override
        public boolean hasNext() {
            if (stack.empty()) return false;
            Iterator iterator = stack.peek();
            if (!iterator.hasNext()) {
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

}
