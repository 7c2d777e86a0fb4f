/*
 * colspan as an IntAttribute: a value that is not a number, or is below one, becomes 1, so "0" and
 * "abc" both give a span of 1.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the colspan attribute.
 */
class ColspanAttribute extends IntAttribute {

	/**
	 * Initializes a new instance of the <code>ColspanAttribute</code> class.
	 * @param value a <code>String</code> that specifies the attribute value.
	 * @param owner an <code>HtmlElement2</code> that owns this attribute.
	 */
	public ColspanAttribute(String value, HtmlElement2 owner) {
		super("colspan", value, owner);
	}
}
