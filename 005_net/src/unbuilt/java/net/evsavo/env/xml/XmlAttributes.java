/*
 * Read-only view of a SAX Attributes list, passed to XmlListener.onElementStart; only classes in
 * this package can create one.
 */
package net.evsavo.env.xml;

import org.xml.sax.Attributes;

public class XmlAttributes {
    private Attributes attributes;

    XmlAttributes(Attributes asb) {
        attributes = asb;
    }

    public int getCount() {
        return attributes.getLength();
    }

    public String getValueAt(int idx) {
        return attributes.getValue(idx);
    }

    public String getValueByName(String name) {
        return attributes.getValue(name);
    }


    public String getLocalNameAt(int idx) {
        return attributes.getLocalName(idx);
    }

    public String getQNameAt(int idx) {
        return attributes.getQName(idx);
    }

    public String getUriByName(String name) {
        // getIndex returns -1 for an unknown name, and SAX getURI returns null for an index that
        // is out of range, so an unknown name yields null.
        int idx = attributes.getIndex(name);
        return attributes.getURI(idx);
    }


}
