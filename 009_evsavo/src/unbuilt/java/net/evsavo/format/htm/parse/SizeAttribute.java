/*
 * Parses a width or height value into either twips or a percent, and records which one in unit.
 * The checks run in the order pixel, percent, bare number, and the first that matches wins. A
 * value that none of them accepts leaves all the numbers at -1 and unit null. A parse failure
 * inside a branch is logged and also leaves those defaults.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringUtils2;

/**
 * Represents an abstract size value.
 */
abstract class SizeAttribute extends HtmlAttribute {

	/**
	 * The size in twips.
	 */
	private int twips = -1;

	/**
	 * The plain numeric width.
	 */
	private int widthValue = -1;

	/**
	 * The percent width.
	 */
	private int percent = -1;

	/**
	 * The unit for the size.
	 */
	private String unit = null;

	public final static String WIDTH_TWIPS = "width_twips";

	/**
	 * Unit tag for percent sizes; callers compare getUnit against these constants rather than
	 * against the numbers.
	 */
	public final static String WIDTH_PERCENT = "width_percent";

	/**
	 * Initializes a new instance of the <code>SizeAttribute</code> class.
	 * @param name a <code>String</code> that specifies the attribute name.
	 * @param value a <code>String</code> that specifies the attribute value.
	 * @param owner an <code>HtmlElement2</code> that owns this attribute.
	 */
	@SuppressWarnings("boxing")
	public SizeAttribute(String name, String value, HtmlElement2 owner) {
		super(name, value, owner);
		if (SizeParser.isPixelSize(value)) {
			try {
				// Pixels store ten times the parsed pixel size, so a parsed size of 12 gives 120.
				// widthValue stays -1 on this path.
				this.twips = (int) (10 * SizeParser.parsePixelSize(value));
				this.unit = WIDTH_TWIPS;
			} catch (HtmlParseException e) {
				Diagnostics.logError();
			}
		} else if (SizeParser.isPercentSize(value)) {
			try {
				// The cast drops any fraction, so a parsed 33.3 percent is stored as 33.
				this.percent = (int) SizeParser.parsePercentSize(value);
				this.unit = WIDTH_PERCENT;
			} catch (HtmlParseException e) {
				Diagnostics.logError();
			}
		} else if (StringUtils2.isNumeric(value)) {
			// A bare number uses a factor of 20 and also keeps the whole number in widthValue: "5"
			// gives twips 100 and widthValue 5.
			this.twips = (int) (20 * new Double(value));
			this.widthValue = (int) new Double(value).doubleValue();
			this.unit = WIDTH_TWIPS;
		}
	}

	/**
	 * Gets the size of the object in twips.
	 * @return an <code>int</code> that represents the object width in twips.
	 */
	public int getTwips() {
		return this.twips;
	}

	/**
	 * Gets the width value, if applicable.
	 * @return an <code>int</code> that represents the object width.
	 */
	public int getWidthValue() {
		return this.widthValue;
	}

	/**
	 * Gets the percent size of the object.
	 * @return an <code>int</code> that represents the object width in percent.
	 */
	public int getPercent() {
		return this.percent;
	}

	/**
	 * Gets the unit for the size.
	 * @return a <code>String</code> that identifies the unit type.
	 */
	public String getUnit() {
		return this.unit;
	}
}
