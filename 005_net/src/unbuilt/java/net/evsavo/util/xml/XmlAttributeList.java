/*
 * Holds an element's XML attributes as an ordered list of XmlAttribute objects. Lookups scan the
 * list in order, and the first match by name wins. toString joins the attributes' own strings in
 * the order they were added. equals compares the lists pairwise, so order matters.
 */
package net.evsavo.util.xml;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * This holds an xml attribute list.
 *
 */
public class XmlAttributeList implements java.io.Serializable, Iterable {

    /**
     * Keeps insertion order, and duplicates are allowed because neither addAttribute overload
     * checks for an existing name.
     */
    ArrayList attrList = new ArrayList();

    void addAttribute(String name, String val) {
        attrList.add(new XmlAttribute(name, val));
    }

    void addAttribute(XmlAttribute attr) {
        attrList.add(attr);
    }

    /**
     * Linear scan that returns the first attribute whose name matches, or null if none does; name
     * must be non-null because name.equals is called on it.
     */
    public XmlAttribute getAttribute(String name) {
        for (ListIterator pos = attrList.listIterator(); pos.hasNext();) {
            XmlAttribute a = (XmlAttribute)pos.next();
            if (name.equals(a.getName()))
                return a;
        }
        return null;
    }

    /**
     * Does the element have the specified attribute.
     *
     * @param name  The attribute.
     * @return  true if there.
     */
    boolean containsAttribute(String name) {
        return getAttribute(name) != null;
    }

    /**
     * Returns a live ListIterator over the backing list, so calling remove through it changes this
     * list.
     */
    public ListIterator iterator() {
        return attrList.listIterator();
    }

    public int size() {
        return attrList.size();
    }

    /**
     * Build an xml string version of this.
     *
     * @return The xml version of the attributes.
     */
    public String toString() {
        // No separator is put between attributes here, and an empty list yields an empty string.
        String s = "";
        for (int i = 0; i < attrList.size(); i++) {
            String b = ((XmlAttribute)attrList.get(i)).toString();
            s += b;
        }
        return s;
    }

    /**
     * Same attributes in a different order compare unequal, e.g. [a=1,b=2] and [b=2,a=1].
     */
    public boolean equals(Object obj) {
        if (obj instanceof XmlAttributeList) {
            if (((XmlAttributeList)obj).attrList.size() != attrList.size())
                return false;
            ListIterator ip = attrList.listIterator();
            for (ListIterator iq = ((XmlAttributeList)obj).attrList.listIterator(); ip.hasNext() && iq.hasNext(); ) {
                if (!((XmlAttribute)ip.next()).equals((XmlAttribute)iq.next()))
                    return false;
            }
        }

        else
            return false;
        return true;
    }
}
