/*
 * Turns the value of a color attribute into an AWT Color. It tries a hex form first and then a
 * color name from ColorTable.
 */
package net.evsavo.format.htm.parse;

import java.awt.Color;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtils2;

/**
 * Represents the color attribute.
 */
class ColorAttribute extends HtmlAttribute {

	/**
	 * The <code>Color</code> to apply.
	 */
	private Color color;

	/**
	 * Initializes a new instance of the <code>ColorAttribute</code> class.
	 * @param value a <code>String</code> that specifies the attribute value.
	 * @param owner an <code>HtmlElement2</code> that owns this attribute.
	 */
	public ColorAttribute(String value, HtmlElement2 owner) {
		super("color", value, owner);
		try {
			// The hex test runs first, so a value it accepts never reaches ColorTable. A value
			// that neither test accepts leaves color null, so callers of getColor must handle
			// null.
			if (StringUtils2.isHexColor(value)) {
				this.color = StringUtils2.parseHexColor(value);
			} else if (ColorTable.isColorName(value)) {
				this.color = ColorTable.toColor(value);
			}
		} catch (HtmlParseException e) {
			Diagnostics.logError();
		}
	}

	/**
	 * Gets the color applied to the element.
	 * @return a <code>Color</code> applied to the element.
	 */
	public Color getColor() {
		return this.color;
	}
}
