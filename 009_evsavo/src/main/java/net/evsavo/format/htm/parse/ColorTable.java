/*
 * Maps the sixteen basic HTML color names to "#RRGGBB" strings and turns a name into an AWT Color.
 * The table is filled once in the static block and only read afterwards. containsColor and getHex
 * look up exact keys, while isColorName and toColor first trim and lowercase their input, so "
 * Red " matches "red". toColor checks that the name is in the table before parsing, so
 * StringUtils2.parseHexColor only receives values from the table.
 */
package net.evsavo.format.htm.parse;

import java.awt.Color;
import java.util.Hashtable;

import net.evsavo.util.StringUtils2;

/**
 * Contains a mapping of HTML color names to hexadecimal values.
 */
abstract class ColorTable {

	/**
	 * The color map (named to value).
	 */
	private static final Hashtable<String, String> colorMap;

	/**
	 * The error to throw if the a color is not defined.
	 */
	private static final String UNDEFINED_COLOR_ERROR = "An undefined color was requested.";

	/**
	 * The error to throw if an empty color name is encountered.
	 */
	private static final String EMPTY_COLOR_ERROR = "A null or empty color name was encountered.";

	/**
	 * The color "black".
	 */
	public static final String BLACK = "black";

	/**
	 * The color "silver".
	 */
	public static final String SILVER = "silver";

	/**
	 * The color "gray".
	 */
	public static final String GRAY = "gray";

	/**
	 * The color "white".
	 */
	public static final String WHITE = "white";

	/**
	 * The color "maroon".
	 */
	public static final String MAROON = "maroon";

	/**
	 * The color "red".
	 */
	public static final String RED = "red";

	/**
	 * The color "purple".
	 */
	public static final String PURPLE = "purple";

	/**
	 * The color "fuchsia".
	 */
	public static final String FUCHSIA = "fuchsia";

	/**
	 * The color "green".
	 */
	public static final String GREEN = "green";

	/**
	 * The color "lime".
	 */
	public static final String LIME = "lime";

	/**
	 * The color "olive".
	 */
	public static final String OLIVE = "olive";

	/**
	 * The color "yellow".
	 */
	public static final String YELLOW = "yellow";

	/**
	 * The color "navy".
	 */
	public static final String NAVY = "navy";

	/**
	 * The color "blue".
	 */
	public static final String BLUE = "blue";

	/**
	 * The color "teal".
	 */
	public static final String TEAL = "teal";

	/**
	 * The color "aqua".
	 */
	public static final String AQUA = "aqua";

	static {
		// Keys are the lowercase name constants, so every lookup depends on the caller lowercasing
		// first, as toColor and isColorName do.
		colorMap = new Hashtable<String, String>();
		// Initialize the color map.
		colorMap.put(BLACK, "#000000");
		colorMap.put(SILVER, "#C0C0C0");
		colorMap.put(GRAY, "#808080");
		colorMap.put(WHITE, "#FFFFFF");
		colorMap.put(MAROON, "#800000");
		colorMap.put(RED, "#FF0000");
		colorMap.put(PURPLE, "#800080");
		colorMap.put(FUCHSIA, "#FF00FF");
		colorMap.put(GREEN, "#008000");
		colorMap.put(LIME, "#00FF00");
		colorMap.put(OLIVE, "#808000");
		colorMap.put(YELLOW, "#FFFF00");
		colorMap.put(NAVY, "#000080");
		colorMap.put(BLUE, "#0000FF");
		colorMap.put(TEAL, "#008080");
		colorMap.put(AQUA, "#00FFFF");
	}

	/**
	 * Determines whether a specified color is contained in the map.
	 * @param key a <code>String</code> that specifies a color name.
	 * @return a <code>boolean</code> indicating whether the specified color
	 *  name is contained in the map, where <code>true</code> indicates that
	 *  it is contained in the map and <code>false</code> indicates that it is
	 *  not contained in the map.
	 */
	public static boolean containsColor(String key) {
		// The lookup is exact and case-sensitive: "Red" gives false and only "red" gives true. A
		// Hashtable rejects a null key with NullPointerException.
		return colorMap.containsKey(key);
	}

	/**
	 * Retrieves the hexadecimal color value that is mapped to a specified name.
	 * @param key a <code>String</code> that specifies a color name.
	 * @return a <code>String</code> that specifies the hexadecimal color value.
	 */
	public static String getHex(String key) {
		// Returns null for a name that is not in the table. Case must match exactly, so "RED"
		// gives null while "red" gives "#FF0000".
		return colorMap.get(key);
	}

	/**
	 * Parses a color name and returns the corresponding <code>Color</code>.
	 * @param name a <code>String</code> that specifies a color name.
	 * @return the <code>Color</code> that corresponds to the specified name.
	 * @throws HtmlParseException if the <code>name</code> parameter contains a
	 *  color name that is not found in the map.
	 */
	public static Color toColor(String name) throws HtmlParseException {
		// Sanitize the input and get the color value.
		name = name.trim().toLowerCase();
		// name is trimmed and lowercased by now and must not have been null, since trim is called
		// on it first. An unknown input such as " Teal2 " gives the message "An undefined color
		// was requested. teal2.".
		if (!ColorTable.containsColor(name)) {
			throw new HtmlParseException(ColorTable.UNDEFINED_COLOR_ERROR + " " +
					name + ".");
		}
		// Parse the color value to a <code>Color</code>.
		return StringUtils2.parseHexColor(ColorTable.getHex(name));
	}

	/**
	 * Determines whether a specified string is an HTML color name.
	 * @param value a <code>String</code> to inspect.
	 * @return <code>true</code> if the <code>value</code> parameter contains a
	 *  color name known to the HTML specification; <code>false</code>
	 *  otherwise.
	 */
	public static boolean isColorName(String value) {
		// Null, empty and whitespace-only input return false here, before the lookup, so unlike
		// toColor this method never throws on null.
		if (value == null || value.trim().length() < 1) {
			return false;
		}
		// Uses the same normalization as toColor, so any value accepted here also passes toColor's
		// membership check.
		return ColorTable.containsColor(value.trim().toLowerCase());
	}
}
