/*
 * Holds the text of a class attribute with no parsing; the name "class", the value and the owner
 * go to HtmlAttribute as given.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the class attribute.
 */
class ClassAttribute extends HtmlAttribute {

	/**
	 * Initializes a new instance of the <code>ClassAttribute</code> class.
	 * @param value a <code>String</code> that specifies the attribute value.
	 * @param owner an <code>HtmlElement2</code> that owns this attribute.
	 */
	public ClassAttribute(String value, HtmlElement2 owner) {
		super("class", value, owner);
	}
}
