/*
 * Holds a namespace URI, a prefix, a local name and a location string, and builds the prefixed
 * name on demand.
 */
package net.evsavo.env.xml;

public class QualifiedName {
    private String uri;
    private String prefix;
    private String localName;
    private String location;

    public QualifiedName(String uri, String prefix, String localName, String location) {
        this.uri = uri;
        this.prefix = prefix;
        this.localName = localName;
        this.location = location;
    }

    public String getQualifiedName() {
        String name;
        // A null or empty prefix gives the bare local name; prefix "x" with local name "a" gives
        // "x:a".
        if (prefix == null || prefix.length() == 0)
            name = localName;
        else
            name = prefix + ":" + localName;

        return name;
    }

    public String getLocation() {
        return location;
    }
}
