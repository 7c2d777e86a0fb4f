/*
 * Holds one namespace as a URI and prefix pair, fixed once the package-private constructor sets
 * it.
 */
package net.evsavo.env.xml;

public class NamespaceEntry {

    private String uri;
    private String prefix;

    NamespaceEntry(String uri, String prefix) {
        this.uri = uri;
        this.prefix = prefix;
    }

    public String getUri() {
        return uri;
    }

    public String getPrefix() {
        return prefix;
    }
}
