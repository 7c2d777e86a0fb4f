/*
 * Keeps XML attributes in insertion order, appending each new one at the end. Lookups scan from
 * the front, and equality compares two lists position by position, so order matters.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Ordered list of XML attributes.
 */
public class AttributeList implements Serializable {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds only XmlAttribute objects, because getAttribute, toString and equals cast every entry
     * to XmlAttribute.
     */
    LinkedList attrList;

    public AttributeList(){
        attrList = new LinkedList();
    }

    public void addAttribute(String name, String value){
        XmlAttribute attribute = new XmlAttribute(name, value);
        attrList.addLast(attribute);
    }

    public void addAttribute(String name, int value){
        XmlAttribute attribute = new XmlAttribute(name, value);
        attrList.addLast(attribute);
    }



    public void addAttribute(XmlAttribute attribute){
        // A null attribute is ignored, so the casting loops below never meet one.
        if (attribute == null) return;
        attrList.addLast(attribute);
    }

    /**
     * Returns the live list itself, so changes made through it show up in this object.
     */
    public LinkedList getAttributes(){
        return attrList;
    }

    /**
     * Returns the first attribute whose name equals the given name, or null if none does. Later
     * duplicates are never reached, and name must be non-null because equals is called on it.
     */
    public XmlAttribute getAttribute(String name){
        XmlAttribute attribute = null;
        ListIterator li = attrList.listIterator();
        while (li.hasNext()) {
            attribute = (XmlAttribute) li.next();
            if (name.equals(attribute.getName())) return attribute;
        }
        return null;
    }
    
    public int size(){
        return attrList.size();
    }

    public String toString(){
        String attrString = "";
        for (int i=0; i<attrList.size(); i++){
            XmlAttribute a = (XmlAttribute) attrList.get(i);
            String aString = a.toString();
            attrString += aString;
        }
        return attrString;
    }

	public boolean equals(Object obj) {
        boolean matched = true;
        if (obj instanceof AttributeList) {
            // Lists of different length differ at once. Otherwise each pair at the same position
            // must pass matchesAttribute, so [a,b] and [b,a] are unequal.
            if(((AttributeList) obj).attrList.size() != attrList.size()) return false;
	
		    ListIterator o1 = attrList.listIterator();
		    ListIterator o2 = ((AttributeList) obj).attrList.listIterator();
            while (o1.hasNext() && o2.hasNext()) {
                XmlAttribute a1 = (XmlAttribute) o1.next();
                XmlAttribute a2 = (XmlAttribute) o2.next();
                if(!a1.matchesAttribute(a2)) return false;
            }
        } else {
            return false;
        }
        return matched;
    }
}
