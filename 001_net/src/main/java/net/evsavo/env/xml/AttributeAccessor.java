/*
 * Thin read-only view over a SAX Attributes set, reading attributes by index or by qualified name;
 * an out-of-range index or an absent name yields null rather than an exception.
 */
package net.evsavo.env.xml;

import org.xml.sax.Attributes;

public class AttributeAccessor {

    private Attributes attributes;

    AttributeAccessor(Attributes attributes) {
        this.attributes = attributes;
    }

    public int getLength() {
        return attributes.getLength();
    }

    public String getValueAt(int i) {
        return attributes.getValue(i);
    }

    public String getValue(String qName) {
        return attributes.getValue(qName);
    }

    public String getLocalNameAt(int i) {
        return attributes.getLocalName(i);
    }

    public String getQNameAt(int i) {
        return attributes.getQName(i);
    }

    public String getUriOf(String name) {
        // getIndex returns -1 for an unknown name, and SAX getURI returns null for an index out of
        // range, so a missing attribute gives null here.
        int index = attributes.getIndex(name);
        return attributes.getURI(index);
    }

}
