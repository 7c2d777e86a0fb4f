/*
 * Holds one color property as an immutable value: an RGB color, flags marking it automatic or
 * hidden, and the color map used to turn names into colors and back. The string constructor parses
 * spec text into these parts. resolveColor picks a concrete color for an auto property against a
 * background. toColorString and toSpec turn the value back into text. Equality and hashing cover
 * the flags, the color and the identity of the map, so two properties with the same RGB but
 * different maps are unequal.
 */
package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

import net.evsavo.document.fields.RgbPropertyFields;
import net.evsavo.env.Diagnostics;

/**
 * A class to store multiple metadata for a single property, including auto-status and color mapping.
 *
 */
public final class RgbProperty implements Serializable {

	/**
	 * A colour mapping that uses the predefined word highlight colors
	 */
	public static final ColorMap WORD_HIGHLIGHT_MAP = new WordHighlightColorMap();

	// keep default at the top so its properly set for the predefined constants
	private static final ColorMap DEFAULT_MAP = new RgbPropertyColorMap();

	public static final RgbProperty BLACK = new RgbProperty(0x00, 0x00, 0x00);
	public static final RgbProperty WHITE = new RgbProperty(0xFF, 0xFF, 0xFF);
	/**
	 * AUTO and HIDDEN go through the string constructor, so AUTO stores the black alias and HIDDEN
	 * the white alias as their color.
	 */
	public static final RgbProperty AUTO = new RgbProperty("auto");
	public static final RgbProperty HIDDEN = new RgbProperty("hidden");

	private final RgbColor color;
	private final boolean auto;
	private final boolean hidden;
	private final ColorMap colorMapping;

	public RgbProperty() {
		colorMapping = DEFAULT_MAP;
		color = new RgbColor();
		hidden = false;
		auto = false;
	}

	public RgbProperty(final RgbColor rgbColor) {
		colorMapping = DEFAULT_MAP;
		color = rgbColor;
		hidden = false;
		auto = false;
	}

	public RgbProperty(final Color color) {
		colorMapping = DEFAULT_MAP;
		this.color = new RgbColor(color);
		hidden = false;
		auto = false;
	}

	public RgbProperty(final int red, final int green, final int blue) {
		this(red, green, blue, DEFAULT_MAP);
	}

	public RgbProperty(final int red, final int green, final int blue, final ColorMap colorMapping) {
		this.colorMapping = colorMapping;
		color = new RgbColor(red, green, blue);
		hidden = false;
		auto = false;
	}

	/**
	 * The copy shares the source's RgbColor reference and map instead of building new ones.
	 */
	public RgbProperty(final RgbProperty src) {
		colorMapping = src.colorMapping;
		color = src.color;
		auto = src.auto;
		hidden = src.hidden;
	}

	public RgbProperty(final String color) {
		this(color, DEFAULT_MAP);
	}

	/**
	 * A null spec throws NullPointerException at the first equals. The keyword checks are case
	 * sensitive, so "Auto" falls through to name lookup or hex parsing.
	 */
	public RgbProperty(String color, final ColorMap colorMapping) {
		this.colorMapping = colorMapping;

		if (color.equals("auto")) {
			auto = true;
			hidden = false;
			this.color = new RgbColor(RgbColor.BLACK_ALIAS);
			return;
		}
		if (color.equals("hidden") || color.equals("none")) {
			hidden = true;
			auto = false;
			this.color = RgbColor.WHITE_ALIAS;
			return;
		}
		hidden = false;
		auto = false;

		// Example: "#FF8000" loses its hash, skips the map lookup because isHex is set, and parses
		// to 0xFF8000, giving red 255, green 128 and blue 0.
		boolean isHex = color.startsWith("#");
		if (isHex) {
			color = color.substring(1);
		}
		// Everything from the first '[' on is dropped, so "red[2]" is looked up as "red".
		int pos = color.indexOf('[');
		if (pos != -1)
			color = color.substring(0, pos);

		if (!isHex && colorMapping.hasName(color)) {
			this.color = colorMapping.getColor(color);
		} else {
			if (color.startsWith("0x")) {
				color = color.substring(2);
			}

			// Text that the map does not know and that is not hex makes parseInt throw
			// NumberFormatException. Only the low 24 bits of the parsed value are used.
			int val = Integer.parseInt(color, 16);
			this.color = new RgbColor((val >> 16) & 0xFF, (val >> 8) & 0xFF, val & 0xFF);
		}
	}

	public int getColorInt() {
		return color.getColor();
	}

	/**
	 * Returns the resolved color value, which may not be the internal value if this is an auto Property
	 *
	 * @param background the background color
	 */
	public RgbColor resolveColor(final RgbColor background) {
		if (!auto)return color;
		if (background == null)return RgbColor.BLACK_ALIAS;

		// The cut-off falls as saturation rises. With saturation 0.5 it is 0.6 - 0.175 = 0.425, so
		// a background luminance of 0.4 gets white and 0.5 gets black.
		HSLColor hsl = new HSLColor(background);
		if (hsl.luminance <= 0.6 - (hsl.saturation * .35)) {
			return RgbColor.WHITE_ALIAS;
		} else {
			return RgbColor.BLACK_ALIAS;
		}
	}

	/**
	 * Returns an awt Color instance for this color.
	 */
	public Color toAwtColor() {
		return new Color(getRed(), getGreen(), getBlue());
	}

	/**
	 * Returns a string for this color: "auto", "none", or the name the color map gives this color.
	 *
	 */
	public String toColorString() {
		if (auto)return "auto";
		if (hidden)return "none";

		// A color the map has no name for is reported as unexpected and written as "none", the
		// same text a hidden property gives.
		String colorString = colorMapping.getName(color);
		if (colorString != null) return colorString;

		Diagnostics.reportUnexpected();
		return "none";
	}

	public int getRed() {
		return color.getRed();
	}

	public int getGreen() {
		return color.getGreen();
	}

	public int getBlue() {
		return color.getBlue();
	}

	public boolean isAuto() {
		return auto;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isNoColor() {
		return hidden;
	}

	/**
	 * Returns a string for this color: "auto", "hidden", or the value of the color.
	 *
	 */
	public String toSpec() {
		// Unlike toColorString, hidden is written as "hidden", and a plain color comes from
		// RgbColor.getValue rather than from the map.
		if (auto)return "auto";
		if (hidden)return "hidden";
		return color.getValue();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RgbProperty that = (RgbProperty) o;

		if (!color.equals(that.color)) return false;
		if (auto != that.auto) return false;
		if (hidden != that.hidden) return false;
		// The map is compared by identity, so properties from distinct map instances differ even
		// with the same RGB and flags.
		if (colorMapping != that.colorMapping) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// The flags set bits 24 and 25, and all parts are combined with OR, so equal objects still
		// hash alike.
		return color.hashCode()
				| (hidden ? 0x01000000 : 0)
				| (auto ? 0x02000000 : 0)
				| colorMapping.hashCode();
	}

	@Override
	public String toString() {
		return color == null ? null : "0x" + Integer.toHexString(getColorInt());
	}

	/**
	 * Each field left null in the fields object falls back to the same default as the no-argument
	 * constructor.
	 */
	public RgbProperty(final RgbPropertyFields fields) {

		if (fields.colorMapping != null) this.colorMapping = fields.colorMapping;
		else this.colorMapping = DEFAULT_MAP;

		if (fields.color != null) this.color = fields.color;
		else this.color = new RgbColor();

		if (fields.auto != null) this.auto = fields.auto;
		else this.auto = false;

		if (fields.hidden != null) this.hidden = fields.hidden;
		else this.hidden = false;


	}

}
