/*
 * Parses an attribute value as an int that is at least 1.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents an integer-based HTML attribute.
 */
class IntAttribute extends HtmlAttribute {

	private int value;

	/**
	 * Initializes a new instance of the <code>IntAttribute</code> class.
	 * @param name a <code>String</code> that specifies the attribute name.
	 * @param value a <code>String</code> that specifies the attribute value.
	 * @param owner an <code>HtmlElement2</code> that owns this attribute.
	 */
	protected IntAttribute(String name, String value, HtmlElement2 owner) {
		super(name, value, owner);
		try {
			// Integer.parseInt rejects null, spaces and decimals alike, so " 2" and "2.5" fall
			// back to 1. "-3" parses and is then raised to 1.
			this.value = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			this.value = 1;
		}
		// Ensure the value is at least 1.
		if (this.value < 1) {
			this.value = 1;
		}
	}

	/**
	 * Gets the numerical value of the attribute.
	 * @return an <code>int</code> that represents the attribute value.
	 */
	public int getIntValue() {
		return this.value;
	}

	/**
	 * Sets the value of the attribute.
	 * @param value an <code>int</code> value to set.
	 */
	public void setValue(int value) {
		// Stores the value directly, without the minimum that the constructor applies.
		this.value = value;
	}
}
