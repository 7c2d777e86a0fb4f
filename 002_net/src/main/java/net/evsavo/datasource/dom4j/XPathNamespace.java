package net.evsavo.datasource.dom4j;

/**
 * A namespace and prefix combination for converting
 * an XPath based expression to a namespace one.  Used when the
 * prefix and uri of the namespace is known.
 */
public class XPathNamespace {

    /** the prefix for the namespace */
    private String prefix;

    /** the uri of the namespace */
    private String url;


    /**
     * A namespace and prefix combination.
     *
     * @param prefix Prefix of name space.
     * @param url   URL of name space.
     */
    public XPathNamespace(String prefix, String url)
    {
        // A null prefix is stored as the empty string, so getPrefix never returns null. The url is
        // kept as given and may be null.
        this.prefix = prefix == null ? "" : prefix;
        this.url = url;
    }


    /**
     * Interface to prefix of namespace.
     *
     * @return Prefix of namespace.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Interface to url of namespace.
     *
     * @return URL of namespace.
     */
    public String getUrl() {
        return url;
    }


}
