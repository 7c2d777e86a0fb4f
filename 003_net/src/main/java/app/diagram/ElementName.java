package app.diagram;

/**
 * The ElementName represents the name of an XML element including the namespace prefix and local name.
 * 
 */
public class ElementName {

	/**
	 * The XML namespace prefix.
	 */
	public String namespace;

	/**
	 * The XML local name.
	 */
	public String localName;

	/**
	 * The XML namespace URI.
	 */
	public String text;

	/**
	 * Create the element name.
	 * 
	 * @param qualifiedName
	 *            The fully qualified XML element name.
	 */
	public ElementName(String qualifiedName) {
		// split out namespace:localname
		int colon = qualifiedName.indexOf(':');
		// Splits at the first colon only. "w:pict" gives prefix "w" and local name "pict", while
		// "a:b:c" gives "a" and "b:c". With no colon, the prefix is empty. text is always set to
		// empty here.
		if (colon != -1) {
			namespace = qualifiedName.substring(0, colon);
			localName = qualifiedName.substring(colon + 1);
		} else {
			namespace = "";
			localName = qualifiedName;
		}

		text = "";
	}

}
