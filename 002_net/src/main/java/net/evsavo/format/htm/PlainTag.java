package net.evsavo.format.htm;

/** Used by the reader to represent HTML tags that we have no mappings for. This class is used
 * internally by the parser and should not be necessary to an application. */
class PlainTag extends LeafTag {

	public PlainTag(String tagText) throws HtmlParseException {
	    // The tag text becomes the name; no style is kept for unmapped tags.
	    super(tagText);
	}

	/** Tags without a mapping report no attributes. */
	public boolean hasAttribute(String attrName) {
		return false;
	}

}
