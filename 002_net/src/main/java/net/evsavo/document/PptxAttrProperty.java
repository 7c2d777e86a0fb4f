/*
 * Models one XML element as a tag name, an attribute list and an ordered list of child nodes, and
 * renders them back to markup with toString. Lookups by tag name scan the children in order and
 * stop at the first match. getChildIndex gives the position that the move helpers use, and
 * removeChild takes a position directly. getChildren hands out the backing list itself, so edits
 * made through it show up in later lookups and output.
 */
package net.evsavo.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class PptxAttrProperty extends XmlNode {
    private static final long serialVersionUID = 1L;

    /**
     * Children in document order, stored as XmlNode entries in a raw list and cast on read;
     * toString emits them in this order and the move methods reorder it.
     */
    ArrayList propertyComponents;
    String tagName;
    AttributeList attrList;
    /**
     * Holds the iterator most recently built by createIterator; each call replaces it.
     */
    Iterator iterator=null;
    /**
     * The tag name does not count: a node is empty only when it has no attributes and no children.
     */
    public boolean isEmpty() {
        if (attrList.size() > 0) return false;
        if (propertyComponents.size() > 0) return false;
        return true;
    }


    public PptxAttrProperty(String tagName, AttributeList attrList) {
        propertyComponents = new ArrayList();
        this.tagName = tagName;
        this.attrList = attrList;
        // A null attribute list becomes an empty one so that isEmpty can call size() on it right
        // after construction.
        if (this.attrList == null) this.attrList = new AttributeList();
    }

    public void add(XmlNode node) {
        propertyComponents.add(node);
    }

    public void remove(XmlNode node) {
        propertyComponents.remove(node);
    }

    public XmlNode getChild(String tagName) {
        XmlNode child = null;
        for (int i = 0; i < propertyComponents.size(); i++) {
            XmlNode node = (XmlNode) propertyComponents.get(i);
            // The first child whose tag equals the argument wins, so later children with the same
            // tag are never returned; a null argument throws NullPointerException.
            if (tagName.equals(node.getTagName())) {
                return node;
            }
        }
        return child;
    }

    public int getChildIndex(String tagName) {
        Object o=null;

        for (int i = 0; i < propertyComponents.size(); i++) {
            o = propertyComponents.get(i);
            if (tagName.equals(((XmlNode) o).getTagName())) {
                return i;
            }
        }
        // -1 means no child has this tag; the move methods and removeChild treat a negative value
        // as not found.
        return -1;
    }

    public String getTagName() {
        return tagName;
    }

    public ArrayList getChildren() {
        return propertyComponents;
    }
    public void removeLastChild() {
        // On an empty list this passes -1, which removeChild ignores, so nothing is removed.
        removeChild(propertyComponents.size() - 1);
    }

    public void removeChild(int pos) {
        // Negative positions are ignored, but a position at or beyond size() makes
        // ArrayList.remove throw IndexOutOfBoundsException.
        if (pos >= 0) propertyComponents.remove(pos);
    }

    public AttributeList getAttrList() {
        return attrList;
    }

    public void addAttribute(XmlAttribute a) {
        // setAttrList can store null, so the list is recreated here before adding.
        if (attrList == null) attrList = new AttributeList();
        attrList.addAttribute(a);
    }

    public void setAttrList(AttributeList attrList) {
        this.attrList = attrList;
    }


    public String toString() {
        String output = "";
        String temp1;
        // Example: tag "a:p" with no children gives "<a:p" + attribute text + ">\n</a:p>\n", and
        // each child's own text goes between the two tags.
        if (attrList == null) temp1 = "";
        else temp1 = attrList.toString();

        output = "<" + tagName + temp1 + ">\n";

        ListIterator li = propertyComponents.listIterator();
        while (li.hasNext()) {
            XmlNode node = (XmlNode) li.next();
            output += node.toString();
        }
        output += "</" + tagName + ">\n";


        return output;
    }

    public boolean equals(Object obj) {
        // Delegates to XmlNode's two-argument equals, with this node as the first operand.
        return super.equals(this, obj);

    }

    public Iterator createIterator() {
        // Each call wraps a fresh iterator over the children in a NodeIterator.
        iterator=new NodeIterator(propertyComponents.iterator());
        return iterator;
    }

    public void moveElementToEnd(String tagName){
        // Only the first child with the tag moves, and it must be a PptxAttrProperty or the cast
        // fails; with children [A,B,C], moving B removes index 1 and appends it, giving [A,C,B].
        if (getChildIndex(tagName) < 0) return;
        PptxAttrProperty p=((PptxAttrProperty) propertyComponents.get(getChildIndex(tagName)));
        propertyComponents.remove(getChildIndex(tagName));
        propertyComponents.add(propertyComponents.size(),p);
    }

    public void moveElementToFront(String tagName){
        if (getChildIndex(tagName) < 0) return;
        // Same lookup as moveElementToEnd, but the child is reinserted at index 0, so moving C in
        // [A,B,C] gives [C,A,B].
        PptxAttrProperty p=((PptxAttrProperty) propertyComponents.get(getChildIndex(tagName)));

        propertyComponents.remove(getChildIndex(tagName));
        propertyComponents.add(0,p);
    }
    public int hashCode(){
        // Depends only on the child count, so nodes with the same number of children hash alike,
        // and the hash changes whenever a child is added or removed.
        return 1 + propertyComponents.size();
    }
}
