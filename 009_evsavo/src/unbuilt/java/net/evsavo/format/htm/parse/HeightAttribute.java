/*
 * height, parsed by SizeAttribute into twips or a percent. A value that cannot be parsed leaves
 * twips and percent at -1 and unit null.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the height attribute.
 */
class HeightAttribute extends SizeAttribute {

	/**
	 * Initializes a new instance of the <code>HeightAttribute</code> class.
	 * @param value a <code>String</code> that specifies the attribute value.
	 * @param owner an <code>HtmlElement2</code> that owns this attribute.
	 */
	public HeightAttribute(String value, HtmlElement2 owner) {
		super("height", value, owner);
	}
}
