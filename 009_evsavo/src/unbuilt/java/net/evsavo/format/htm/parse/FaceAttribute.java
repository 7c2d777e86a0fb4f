/*
 * Holds the text of a face attribute with no parsing; the name "face", the value and the owner go
 * to HtmlAttribute as given.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the face attribute.
 */
class FaceAttribute extends HtmlAttribute {

	/**
	 * Initializes a new instance of the <code>FaceAttribute</code> class.
	 * @param value a <code>String</code> that specifies the attribute value.
	 * @param owner an <code>HtmlElement2</code> that owns this attribute.
	 */
	public FaceAttribute(String value, HtmlElement2 owner) {
		super("face", value, owner);
	}
}
