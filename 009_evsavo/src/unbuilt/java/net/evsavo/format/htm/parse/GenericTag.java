/*
 * Named tag with a null owner and no element link. The name is taken as given.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents a generic tag.
 */
class GenericTag extends HtmlElement2 {

	/**
	 * Initializes a new instance of the <code>GenericTag</code> class.
	 * @param name a <code>String</code> that specifies the tag name.
	 */
	public GenericTag(String name) {
		super(name, null);
	}
}
