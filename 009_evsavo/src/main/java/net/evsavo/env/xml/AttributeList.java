package net.evsavo.env.xml;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of attributes, in order.
 */
public class AttributeList {
    /**
     * A raw list that holds only QualifiedName entries in insertion order; duplicate names are
     * kept.
     */
    ArrayList attributes;

    public AttributeList() {
        attributes = new ArrayList ();
    }

    /**
     * Add an attribute.
     *
     * @param qualifiedName the qualified name, such as <code>family2:attr1</code>.
     * @param prefix        the prefix in the name, such as <code>family2</code> in <code>family2:attr1</code>.
     * @param localName     the non-namespace-qualified name, such as <code>attr1</code>.
     * @param namespaceUri  the namespace URI that backs the name.
     */
    public void add (String qualifiedName, String prefix, String localName, String namespaceUri){
        attributes.add(new QualifiedName(qualifiedName, prefix, localName, namespaceUri));
    }

    /**
     * Get the attributes. Each is a QualifiedName
     */
    public Iterator iterator() {
        // The iterator is over the live list, so remove() on it removes the attribute.
        return attributes.iterator();
    }
}
