package net.evsavo.env.xml;

/**
 * A XML name, either qualified (namespace-prefixed) or not, and the namespace that backs it.
 */
public class QualifiedName {
    /**
     * The qualified name, such as <code>family2:attr1</code>.
     * It will NOT be set if there is no namespace; localName is then used.
     */
    private String qualifiedName;

    /**
     * The prefix in the name, such as <code>family2</code> in <code>family2:attr1</code>.
     */
    private String prefix;

    /**
     * The non-namespace-qualified name, such as <code>attr1</code>.
     */
    private String localName;

    /**
     * The URI of the namespace that backs the name.
     */
    private String namespaceUri;

    /**
     * Constructor from a qualified name.
     *
     * @param qname        the fully qualified name.
     * @param namespaceUri the namespace URI that backs the name.
     */
    public QualifiedName(String qname, String namespaceUri) {
        // This constructor never sets qualifiedName, so getQualifiedName returns null.
        if (qname == null) {
            localName = null;
            prefix = null;
        } else if (qname.indexOf(':') != -1) {
            prefix = qname.substring(0, qname.indexOf(':'));
            localName = qname.substring(qname.indexOf(':') + 1);
        }
        else
            localName = qname;
        this.namespaceUri = namespaceUri;
    }

    /**
     * Constructor from all the parts of the name.
     *
     * @param qualifiedName the qualified name, such as <code>family2:attr1</code>.
     * @param prefix        the prefix in the name, such as <code>family2</code> in <code>family2:attr1</code>.
     * @param localName     the non-namespace-qualified name, such as <code>attr1</code>.
     * @param namespaceUri  the namespace URI that backs the name.
     */
    public QualifiedName(String qualifiedName, String prefix, String localName, String namespaceUri) {
        // All parts are stored as given, with no check that they agree with each other.
        this.qualifiedName = qualifiedName;
        this.prefix = prefix;
        this.localName = localName;
        this.namespaceUri = namespaceUri;
    }

    /**
     * The qualified name, such as <code>family2:attr1</code>.
     * It will NOT be set if there is no namespace; localName is then used.
     */
    public String getQualifiedName() {
        return qualifiedName;
    }

    /**
     * The prefix in the name, such as <code>family2</code> in <code>family2:attr1</code>.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * The non-namespace-qualified name, such as <code>attr1</code>.
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * The name with the prefix, such as <code>family2:attr1</code>.
     */
    public String getPrefixedName() {
        String pname = localName;
        // A null or empty prefix gives the local name alone; prefix "family2" and local "attr1"
        // give "family2:attr1". A null qname in the first constructor gives null here.
        if (prefix != null && prefix.length() > 0)
            pname = prefix + ":" + localName;
        return pname;
    }

    /**
     * The namespace URI that backs the name.
     */
    public String getNamespaceUri() {
        return namespaceUri;
    }
}
