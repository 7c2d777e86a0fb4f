/*
 * Pair of a namespace prefix and its URI, with no setters; only classes in this package can create
 * one.
 */
package net.evsavo.env.xml;

public class NamespaceEntry {
    private String prefix;
    private String uri;

    NamespaceEntry(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }
}
