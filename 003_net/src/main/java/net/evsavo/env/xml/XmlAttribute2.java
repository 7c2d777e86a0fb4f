/*
 * Holds one attribute's namespace URI, prefix, local name and value, built either from a name that
 * may carry a prefix or from parts given separately.
 */
package net.evsavo.env.xml;

/**
 * An attribute pair (i.e. a name=value combination).
 *
 */
public class XmlAttribute2
{
	private String namespaceUri;
	private String prefix;
	private String localName;
	private String value;
	
	/**
	 * Splits at the first colon: "xlink:href" gives prefix "xlink" and local name "href", while a
	 * name with no colon leaves prefix null. The namespace URI stays null with this constructor.
	 */
	public XmlAttribute2(String name, String value)
    {
        if (name == null)
        {
            localName = null;
            prefix = null;
        }
        else if (name.indexOf(':') != -1)
        {
            prefix = name.substring(0, name.indexOf(':'));
            localName = name.substring(name.indexOf(':')+1);
        }
        else
            localName = name;
		this.value = value;
	}

	public XmlAttribute2(String ns, String prefix, String name, String value)
	{
		this.namespaceUri = ns;
		this.prefix = prefix;
		this.localName = name;
		this.value = value;
	}

	public String getLocalName()
	{
		return localName;
	}

    /**
     * A null or empty prefix yields the bare local name.
     */
    public String getQualifiedName()
    {
        String name = localName;
        if (prefix != null && prefix.length() > 0)
            name = prefix + ":" + localName;
        return name;
    }

    public String getValue()
	{
		return value;
	}
}
