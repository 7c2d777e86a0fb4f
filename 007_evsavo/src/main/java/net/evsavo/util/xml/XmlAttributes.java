/*
 * Holds the attributes of one element as a set keyed by name, so adding an attribute with an
 * existing name replaces the old one. Iteration, toString and equals all walk the map's values, so
 * attribute order follows the HashMap and not the order of insertion.
 */
package net.evsavo.util.xml;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class XmlAttributes implements Serializable, Iterable<XmlAttribute2> {

    private HashMap<String, XmlAttribute2> map;

    public XmlAttributes() {
        this.map = new HashMap<String, XmlAttribute2>();
    }

    void add(XmlAttribute2 attr) {
        map.put(attr.getName(), attr);
    }

    public XmlAttribute2 get(String attrName) {
        if (map.containsKey(attrName)) {
            return map.get(attrName);
        } else
            return null;
    }

    boolean has(String attrName) {
        return get(attrName) != null;
    }

    @Override
    public Iterator<XmlAttribute2> iterator() {
        // HashMap order is unspecified, so the text from toString may list attributes in a
        // different order from how they were added.
        return map.values().iterator();
    }

    public int size() {
        return map.size();
    }

    @Override
    public String toString() {
        String result = "";

        for (XmlAttribute2 attr : this) {
            String nextPiece = attr.toString();
            result += nextPiece;
        }
        return result;
    }

    /**
     * The size check and a name-by-name match on every attribute together mean both sets hold
     * exactly the same names with equal values.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof XmlAttributes))
            return false;

        if (((XmlAttributes)o).map.size() != map.size())
            return false;

        XmlAttributes oList = (XmlAttributes) o;
        for (XmlAttribute2 myAt : this) {
            XmlAttribute2 oAt = oList.get(myAt.getName());

            if (!myAt.matches(oAt)) {
                return false;
            }
        }

        return true;
    }
}
