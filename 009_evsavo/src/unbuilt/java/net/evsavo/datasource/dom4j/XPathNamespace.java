package net.evsavo.datasource.dom4j;

/**
 * An XPath namespace: a prefix and its uri. A null prefix is stored as an empty string.
 */
public class XPathNamespace {
    private String prefix;
    private String url;

    public XPathNamespace(String prefix, String url) {
        // Mapping null to "" means getPrefix never returns null. The url is kept as given and may
        // be null.
        this.prefix = prefix == null ? "" : prefix;
        this.url = url;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUrl() {
        return url;
    }
}
