/*
 * Keeps an element's attributes in a HashMap keyed by attribute name, so adding an attribute whose
 * name is already present replaces the earlier one. Iteration, and with it toString, follows
 * HashMap order rather than insertion order. Two sets are equal when they have the same size and
 * each attribute matches, by name and value, the one of the same name in the other set.
 */
package net.evsavo.util.xml;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class Attributes2 implements Serializable, Iterable<Attribute2> {

    private HashMap<String, Attribute2> entries;

    public Attributes2() {
        entries = new HashMap<String, Attribute2>();
    }

    void add(Attribute2 attribute) {
        entries.put(attribute.getName(), attribute);
    }

    public Attribute2 get(String name) {
        if (entries.containsKey(name)) return entries.get(name);
        else return null;
    }

    boolean contains(String name) {
        return get(name) != null;
    }

    @Override
    public Iterator<Attribute2> iterator() {
        return entries.values().iterator();
    }

    public int size() {
        return entries.size();
    }

    @Override
    public String toString() {
        String result = "";
        // Each attribute's text already begins with a space, so the joined result can follow a tag
        // name directly.
        for (Attribute2 a : this) {
            String texta = a.toString();
            result += texta;
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Attributes2)) return false;

        // Because sizes are equal and keys are unique, checking each of this set's attributes
        // against the other set covers both directions.
        if (((Attributes2) other).entries.size() != entries.size()) return false;

        Attributes2 otherAttributes = (Attributes2) other;

        for (Attribute2 a : this) {
            if (!a.matches(otherAttributes.get(a.getName()))) return false;
        }
        return true;
    }
}
