package net.evsavo.document;

import java.io.Serializable;

/**
 * A hash-able name for a font. Holds all of the style information for a font. equals is based on the values.
 */
public class XlsFont implements Serializable {

	/** The font definition used by the font. */
	private FontInfo font;
	/** The font size for this cell. */
	private IntProperty size;
	/** The font bold style for this cell. */
	private BoolProperty bold;
	/** The font underline style for this cell. */
	private BoolProperty underline;
	/** The font color for this cell. */
	private ColorProperty color;

	/**
	 * Create a new font
	 */
	public XlsFont() {

		// Defaults are an empty FontInfo and a black color.
		font = new FontInfo();
		size = new IntProperty();
		bold = new BoolProperty();
		underline = new BoolProperty();
		color = new ColorProperty(RgbColor.BLACK);
	}

	/**
	 * Create a new font
	 *
	 * @param font      the font
	 * @param size      the font size
	 * @param color     the color
	 * @param bold      the bold
	 * @param underline the underline
	 */
	public XlsFont(FontInfo font, IntProperty size, ColorProperty color, BoolProperty bold,
				   BoolProperty underline) {

		// The arguments are stored as they are, not copied. Changes to them show through here.
		this.font = font;
		this.size = size;
		this.bold = bold;
		this.underline = underline;
		this.color = color;
	}

	public FontInfo getFont() {

		return font;
	}

	public IntProperty getSize() {

		return size;
	}

	public BoolProperty getBold() {

		return bold;
	}

	public BoolProperty getUnderline() {

		return underline;
	}

	public ColorProperty getColor() {

		return color;
	}

	/**
	 * Indicate whether some other object is "equal to" this one.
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

		final XlsFont xlsFont = (XlsFont) obj;

		if (!color.equals(xlsFont.color)) {
			return false;
		}
		if (!size.equals(xlsFont.size)) {
			return false;
		}
		if (!bold.equals(xlsFont.bold)) {
			return false;
		}
		if (!underline.equals(xlsFont.underline)) {
			return false;
		}
		// The font is matched by display name, family and charset, not by FontInfo.equals. An
		// unnamed family-4 font therefore equals one named "Arial" with family 4.
		if (!(font.getDisplayName().equals(xlsFont.font.getDisplayName())))
		{
			return false;
		}
		if (!(font.getFamily() == xlsFont.font.getFamily())) {
			return false;
		}
		if (!(font.getCharset() == xlsFont.font.getCharset())) {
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
		// The hash covers only the font's display name, family and charset, size and color.
		return java.util.Objects.hash(font.getDisplayName(), font.getFamily(), font.getCharset()) ^ size.hashCode() ^ color.hashCode();
	}
}
