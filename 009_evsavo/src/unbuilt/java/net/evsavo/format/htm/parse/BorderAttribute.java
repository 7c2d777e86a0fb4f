/*
 * Parses a border attribute into ten times a width in pixels. A bare number gets "px" appended,
 * and any other value that is not a pixel size is cut to its integer prefix plus "px". An empty
 * value, a missing prefix or a parse failure leaves 0.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.util.StringUtils2;

/**
 * Represents the border attribute.
 */
class BorderAttribute extends HtmlAttribute {

	private int borderWidth;

	/**
	 * Initializes a new instance of the <code>BorderAttribute</code> class.
	 * @param value a <code>String</code> that specifies the attribute value.
	 * @param owner an <code>HtmlElement2</code> that owns this attribute.
	 */
	public BorderAttribute(String value, HtmlElement2 owner) {
		super("border", value, owner);
		if (value != null && value.trim().length() > 0) {
			String processed = value.trim();
			if (StringUtils2.isNumeric(processed)) {
				processed += "px";
			}
			if (!SizeParser.isPixelSize(processed)) {
				String prefix = StringUtils2.getIntegerPrefix(processed);
				if (prefix == null) {
					this.borderWidth = 0;
					return;
				}
				processed = prefix + "px";
			}
			try {
				// Example: "2" becomes "2px" and stores ten times what parsePixelSize returns for
				// it. The cast drops anything past tenths, so 1.55 pixels is stored as 15.
				this.borderWidth = (int) (10 * SizeParser.parsePixelSize(processed));
			} catch (HtmlParseException e) {
				this.borderWidth = 0;
			}
		} else {
			this.borderWidth = 0;
		}
	}

	/**
	 * Gets the border width.
	 * @return an <code>int</code> that represents ten times the border width
	 *  in pixels.
	 */
	public int getBorderWidth() {
		return this.borderWidth;
	}
}
