package net.evsavo.document;

import java.io.Serializable;

/**
 * A hash-able cell format. Holds the indexes of the font, fill, border, number format and cell style, plus the
 * alignment settings. equals and hashCode are based on the values.
 */
public class XlsCellFormat implements Serializable {

	/** The fill style for this cell. */
	private IntProperty fill;
	/** The font style for this cell. */
	private IntProperty font;
	/** The border style for this cell. */
	private IntProperty border;
	/** The style of the value format for this cell. */
	private IntProperty numFormat;
	/** The style of the cell style for this cell. */
	private IntProperty styleId;
	/** The style of the horizontal alignment for this cell. */
	private CharProperty horzAlign;
	/** The style of the vertical alignment for this cell. */
	private CharProperty vertAlign;
	/** The style of the text direction for this cell. */
	private TextRotation textDirection;
	/** The style of the wrap text for this cell. */
	private BoolProperty wrapText;

	/**
	 * Create a new XLS format using defaults.
	 */
	public XlsCellFormat() {

		fill = new IntProperty();
		font = new IntProperty();
		border = new IntProperty();
		numFormat = new IntProperty();
		styleId = new IntProperty();
		// Horizontal alignment starts as 'g' (general) and vertical as 'b'. All index properties
		// use IntProperty's own default.
		horzAlign = new CharProperty('g'); // general
		vertAlign = new CharProperty('b');
		textDirection = new TextRotation();
		wrapText = new BoolProperty();
	}

	/**
	 * The getters return the live property objects. Changing one changes equals and hashCode, so
	 * don't change a format while it is a hash key.
	 */
	public IntProperty getFill() {

		return fill;
	}

	public IntProperty getFont() {

		return font;
	}

	public IntProperty getBorder() {

		return border;
	}

	public IntProperty getNumFormat() {

		return numFormat;
	}

	public IntProperty getStyleId() {

		return styleId;
	}

	public CharProperty getHorzAlign() {

		return horzAlign;
	}

	public CharProperty getVertAlign() {

		return vertAlign;
	}

	public TextRotation getTextDirection() {

		return textDirection;
	}

	public BoolProperty getWrapText() {

		return wrapText;
	}

	/**
	 * Indicate whether some other XlsFormat is "equal to" this one. This ignores the style settings.
	 *
	 * @param obj the reference object with which to compare.
	 * @return <code>true</code> if this object is the same as the obj argument; <code>false</code> otherwise.
	 */
	public boolean equalsIgnoreStyle(Object obj) {

		// Compares everything except styleId. hashCode does include styleId, so formats equal only
		// by this test can still land in different hash buckets. Don't use it for hash lookups.
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		final XlsCellFormat xlsCellFormat = (XlsCellFormat) obj;

		if (!border.equals(xlsCellFormat.border)) {
			return false;
		}
		if (!fill.equals(xlsCellFormat.fill)) {
			return false;
		}
		if (!font.equals(xlsCellFormat.font)) {
			return false;
		}
		if (!horzAlign.equals(xlsCellFormat.horzAlign)) {
			return false;
		}
		if (!numFormat.equals(xlsCellFormat.numFormat)) {
			return false;
		}
		if (!vertAlign.equals(xlsCellFormat.vertAlign)) {
			return false;
		}
		if (!textDirection.equals(xlsCellFormat.textDirection)) {
			return false;
		}
		if (!wrapText.equals(xlsCellFormat.wrapText)) {
			return false;
		}

		return true;
	}

	/**
	 * Indicate whether some other XlsFormat is "equal to" this one.
	 *
	 * @param obj the reference object with which to compare.
	 * @return <code>true</code> if this object is the same as the obj argument; <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		final XlsCellFormat xlsCellFormat = (XlsCellFormat) obj;

		if (!border.equals(xlsCellFormat.border)) {
			return false;
		}
		if (!fill.equals(xlsCellFormat.fill)) {
			return false;
		}
		if (!font.equals(xlsCellFormat.font)) {
			return false;
		}
		if (!numFormat.equals(xlsCellFormat.numFormat)) {
			return false;
		}
		if (!styleId.equals(xlsCellFormat.styleId)) {
			return false;
		}
		if (!horzAlign.equals(xlsCellFormat.horzAlign)) {
			return false;
		}
		if (!vertAlign.equals(xlsCellFormat.vertAlign)) {
			return false;
		}
		if (!textDirection.equals(xlsCellFormat.textDirection)) {
			return false;
		}
		if (!wrapText.equals(xlsCellFormat.wrapText)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns a hash code value for the object.
	 *
	 * @return a hash code value for this object.
	 */
	public int hashCode() {

		int result;
		// wrapText is left out of the hash. Equal formats still hash the same, but formats that
		// differ only in wrap will collide.
		result = fill.hashCode();
		result = 7 * result + font.hashCode();
		result = 7 * result + border.hashCode();
		result = 7 * result + numFormat.hashCode();
		result = 7 * result + styleId.hashCode();
		result = 7 * result + horzAlign.hashCode();
		result = 7 * result + vertAlign.hashCode();
		result = 7 * result + textDirection.hashCode();
		return result;
	}
}
