/*
 * Tag object for a name that no other class covers. It keeps the name as given, and hasAttribute
 * is false for every name, because the override never consults any stored attributes.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents an unknown tag.
 */
class UnknownTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>UnknownTag</code> class.
	 * @param name a <code>String</code> that specifies the tag name.
	 */
	public UnknownTag(String name) {
		super(name);
	}

	/**
	 * Returns a value indicating whether the tag has the named attribute.
	 * @param name a <code>String</code> to test for the presence of.
	 * @return <code>true</code> if the tag has the named attribute; otherwise
	 *  <code>false</code>. This method always returns <code>false</code>.
	 */
	@Override
	public boolean hasAttribute(String name) {
		return false;
	}
}
