/*
 * Holds the text of an href attribute with no parsing; the name "href", the value and the owner go
 * to HtmlAttribute as given.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the href attribute.
 */
class HrefAttribute extends HtmlAttribute {

	/**
	 * Initializes a new instance of the <code>HrefAttribute</code> class.
	 * @param value a <code>String</code> that specifies the attribute value.
	 * @param owner an <code>HtmlElement2</code> that owns this attribute.
	 */
	public HrefAttribute(String value, HtmlElement2 owner) {
		super("href", value, owner);
	}
}
