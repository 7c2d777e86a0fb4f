package net.evsavo.document;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/** A color property. */
public class RgbProperty extends Property {
	// some reused constants
	public static final RgbProperty BLACK = new RgbProperty(0, 0, 0);
	/**
	 * These shared instances can be changed: any setter called on them changes the color for every
	 * user of the constant.
	 */
	public static final RgbProperty WHITE = new RgbProperty(255, 255, 255);
	
	private RgbColor	rgbColor;
	/** set to true if the color is set to "auto". */
	private boolean		isAuto;
	/** set to true if the color is set to "hidden". */
	private boolean		isHidden;
	/** TRUE if the property has been set. */
	private boolean		set;

	/** Creates a new color property. */
	public RgbProperty() {
		rgbColor = new RgbColor();
	}

	/**
	 * Creates a new color property.
	 * 
	 * @param	red				value of red component (0..255).
	 * @param	green			value of green component (0..255).
	 * @param	blue			value of blue component (0..255).
	 */
	public RgbProperty(int red, int green, int blue) {
		rgbColor = new RgbColor(red, green, blue);
	}

	/**
	 * The color is copied into a new RgbColor, so changing the copy's color never changes the
	 * source.
	 */
	public RgbProperty(RgbProperty copy) {
		rgbColor = new RgbColor(copy.rgbColor);
		isAuto = copy.isAuto;
		isHidden = copy.isHidden;
		set = copy.set;
	}
	
	/**
	 * Creates a new color property. The property is not marked as set.
	 * 
	 * @param	text			text describing the color (either "red", "black", etc. or FF010F
	 * 					with the RGB numbers in hex (0-255 = 00 to FF).
	 */
	public RgbProperty(String text) {
		// setValue always marks the property set, so the flag is cleared again after it. A null
		// text throws, and text that is neither a name nor hex throws NumberFormatException.
		rgbColor = new RgbColor();
		setValue(text);
		set = false;
	}


	/**
	 * Assigns the properties of another color to this color. The "other" color may be a parent style
	 * with properties set that need to be transferred to this color.
	 * 
	 * @param	other			color to assign.
	 * @param	flags			flags controlling the way the assignment is done
	 *							(see the F_A_* constants).
	 */
	public void assign(RgbProperty other, int flags) {
		// Taken before anything is copied. It is true when color, auto and hidden all already
		// match the other, and it is passed to calcSet with the flags.
		boolean dirty = rgbColor.equals(other.rgbColor) && (isAuto == other.isAuto) && (isHidden == other.isHidden);
	  	boolean assigned = false;
		// 0x400: do not update the values
		if (calcAssignMode(set, other.set, flags) && ((flags & 0x400) == 0)) {
			rgbColor.assign(other.rgbColor);
			isAuto = other.isAuto;
			isHidden = other.isHidden;
			assigned = true;
		}
		set = calcSet(dirty, set, other.set, assigned, flags);		   
	}

	/** 
	 * Causes this property to be no longer set. It will now be the same as just created.
	 */
	@Override
	public void reset() {
		rgbColor.reset();
		set = false;
		isHidden = false;
		isAuto = false;
	}

	/**
	 * Returns the color as a single integer (0xRRGGBB)
	 */
	public int getColor() {
		return rgbColor.getColor();
	}

	
	/**
	 * Returns the contained color. This is a reference, not a copy.
	 * 
	 * @return	the contained color.
	 */
	public RgbColor getRgbColor() {
		// Changes made through this reference do not touch the set flag.
		return rgbColor;
	}

	/**
	 * Returns the color as a java color.
	 */
	public Color getJavaColor() {
		// java.awt.Color throws IllegalArgumentException for any component outside 0..255.
		return new Color(getRed(), getGreen(), getBlue());
	}

	/**
	 * Changes the red component of the color.
	 * 
	 * @param	red				new value of component (0..255).
	 */
	public void setRed(int red) {
		rgbColor.setRed(red);
		set = true;
	}

	/**
	 * Returns the red component of the color.
	 * 
	 * @return	red component of color.
	 */
	public int getRed() {
		return rgbColor.getRed();
	}

	/**
	 * Changes the green component of the color.
	 * 
	 * @param	green				new value of component (0..255).
	 */
	public void setGreen(int green) {
		rgbColor.setGreen(green);
		set = true;
	}

	/**
	 * Returns the green component of the color.
	 * 
	 * @return	green component of color.
	 */
	public int getGreen() {
		return rgbColor.getGreen();
	}

	/**
	 * Changes the blue component of the color.
	 * 
	 * @param	blue				new value of component (0..255).
	 */
	public void setBlue(int blue) {
		rgbColor.setBlue(blue);
		set = true;
	}

	/**
	 * Returns the blue component of the color.
	 * 
	 * @return	blue component of color.
	 */
	public int getBlue() {
		return rgbColor.getBlue();
	}

	/**
	 * Returns if the color is "auto".
	 * @return true if set to auto color, else false
	 */
	public boolean isAuto() {
		return isAuto;
	}

	/**
	 * Returns if the color is "hidden".
	 * @return true if set to hidden color, else false
	 */
	public boolean isHidden() {
		return isHidden;
	}
	
	/**
	 * Mark the color as hidden or not hidden. The color becomes white.
	 * @param isHidden mark the color as hidden or unhide
	 */
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
		this.isAuto = false;
		set = true;
		// Hiding and unhiding both turn the color white, clear auto and mark the property set.
		rgbColor.assign(RgbColor.WHITE);
	}
	
	/**
	 * Returns if the property is set (dirty).
	 * @return true if set, else false.
	 */
	@Override
	public boolean isSet() {
		return set;
	}
	
	/**
	 * Returns the value as a string.
	 * 
	 * @return	"auto", "hidden" or the value of the contained color.
	 */
	public String getValue() {
		if (isAuto)
			return "auto";
		if (isHidden)
			return "hidden";
		return rgbColor.getValue();
	}
	
	/** 
	 * Set the value by a CSS string. Contains some human friendly values.
	 * @param val one of these formats: [#]FF010F
	 * 					RGB numbers in hex (0-255 = 00 to FF).
	 * or a name from the list below (not when prefixed with '#')
	 * "auto"<br>
	 * "hidden"<br>
	 * "black"		Rgb(0, 0, 0)<br>
	 * "blue"		Rgb(0, 0, 255)<br>
	 * "cyan"		Rgb(0, 255, 255)<br>
	 * "green"		Rgb(0, 255, 0)<br>
	 * "magenta"	Rgb(255, 0, 255)<br>
	 * "red"		Rgb(255, 0, 0)<br>
	 * "yellow"		Rgb(255, 255, 0)<br>
	 * "white"		Rgb(255, 255, 255)<br>
	 * "dark-blue"	Rgb(0, 0, 128)<br>
	 * "darkblue"	Rgb(0, 0, 128)<br>
	 * "dark-cyan"	Rgb(0, 128, 128)<br>
	 * "darkcyan"	Rgb(0, 128, 128)<br>
	 * "dark-green"	Rgb(0, 128, 0)<br>
	 * "darkgreen"	Rgb(0, 128, 0)<br>
	 * "dark-magenta"	Rgb(128, 0, 128)<br>
	 * "darkmagenta"	Rgb(128, 0, 128)<br>
	 * "dark-red"	Rgb(128, 0, 0)<br>
	 * "darkred"	Rgb(128, 0, 0)<br>
	 * "dark-yellow"	Rgb(128, 128, 0)<br>
	 * "darkyellow"	Rgb(128, 128, 0)<br>
	 * "dark-gray"	Rgb(128, 128, 128)<br>
	 * "darkgray"	Rgb(128, 128, 128)<br>
	 * "gray"		Rgb(128, 128, 128)<br>
	 * "light-gray"	Rgb(192, 192, 192)<br>
	 * "lightgray"	Rgb(192, 192, 192)<br>
	 * "silver"		Rgb(192, 192, 192)<br>
	 * "maroon"		Rgb(128, 0, 0)<br>
	 * "olive"		Rgb(128, 128, 0)<br>
	 * "navy"		Rgb(0, 0, 128)<br>
	 * "teal"		Rgb(0, 128, 128)<br>
	 * "aqua"		Rgb(0, 255, 255)<br>
	 * "fuchsia"	Rgb(255, 0, 255)<br>
	 * "purple"		Rgb(128, 0, 128)<br>
	 * "lime"		Rgb(0, 255, 0)<br>
	 */
	public void setValue(String val) {
		// Only the exact lower case words "auto" and "hidden" match here. "AUTO" is lower-cased
		// below, is not in NAMED_COLORS, and then fails as hex.
		if (val.equals("auto"))
			setAuto(true, RgbColor.BLACK);
		else if (val.equals("hidden"))
			setHidden(true);
		else {
			// The flags are cleared before parsing. If the hex parse throws, auto and hidden stay
			// cleared, the old color stays, and set is unchanged.
			isHidden = false;
			isAuto = false;
			// A leading '#' skips the name lookup, so the rest is always read as hex.
			boolean isRes = val.startsWith("#");
			if (isRes)
				val = val.substring(1);

			// This runs before trim, so "red [x]" becomes "red " and then "red".
			int indexOfBracket = val.indexOf('[');
			if (indexOfBracket != -1) { // drop anything from the '[' on
				val = val.substring(0, indexOfBracket);
			}
			val = val.toLowerCase().trim();
			if (!isRes && NAMED_COLORS.containsKey(val)) {
				RgbColor rgb = (RgbColor) NAMED_COLORS.get(val);
				rgbColor.setValue(rgb);
			} else {
				// For "FF010F" this gives 0xFF010F: red 255, green 1, blue 15. Short input fills
				// from blue, so "FF" is red 0, green 0, blue 255. Eight hex digits above 7FFFFFFF
				// overflow int and throw.
				int temp = Integer.parseInt(val, 16);
				rgbColor.setRed((temp >> 16) & 0xFF);
				rgbColor.setGreen((temp >> 8) & 0xFF);
				rgbColor.setBlue(temp & 0xFF);
			}
		}
		set = true;
	}

	/**
	 * Sets the value of the property by copying another color.
	 * Use assign() to set a property by inheriting the settings from the parent. This marks the color
	 * as set (dirty).
	 * @param val the new color to use
	 */
	public void setValue(RgbColor val)
	{
		isHidden = false;
		isAuto = false;
		rgbColor.assign(val);
		set = true;
	}
	
	/**
	 * Sets the value of the property by copying another color.
	 * Use assign() to set a property by inheriting the settings from the parent. This does not mark
	 * the color as set (dirty).
	 * @param val the new color to use
	 */
	public void setValueNoDirty(RgbColor val)
	{
		isHidden = false;
		isAuto = false;
		// The set flag is left as it was, which may already be true.
		rgbColor.assign(val);
	}
	
	/**
	 * Sets the value of the property by copying a java color. This marks the color as set (dirty).
	 * @param val the new color to use
	 */
	public void setValue(Color val)
	{
		isHidden = false;
		isAuto = false;
		rgbColor.setValue(val);
		set = true;
	}
	
	/**
	 * Sets the contents to be an auto color. The color contents are set to the color passed.
	 * @param auto true to mark the color as auto or false to leave it.
	 * @param parentColor the color to copy into this color.
	 */
	public void setAuto(boolean auto, RgbColor parentColor) {
		isAuto = auto;
		isHidden = false;
		set = true;
		// The parent color is copied even when auto is false.
		rgbColor.assign(parentColor);
	}

	/**
	 * Returns TRUE if object is the same value as this one.
	 * 
	 * @param	obj							object to check against.
	 * @return	TRUE if the object is a color property and is the same value as this one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
        if (obj == null || getClass() != obj.getClass())
			return false;
	   	RgbProperty property = (RgbProperty)obj;
	   	// The set flag is part of equality, so two equal colors differ when only one of them is
	   	// set.
	   	if (!rgbColor.equals(property.rgbColor))
            return false;
	   	if (isAuto != property.isAuto)
            return false;
	   	if (isHidden != property.isHidden)
            return false;
	   	if (set != property.set)
            return false;
		return true;
	}
	
	/**
	 * Returns a hash code for this color.
	 * 
	 * @return	hash code for this color.
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, with the three flags OR-ed in as bits 24 to 26 over the
		// color's hash.
		return rgbColor.hashCode() | (isHidden ? 1<<24 : 0) | (isAuto ? 1<<25 : 0) | (set ? 1<<26 : 0);
	}
	
	/**
	 * For debugging. Returns a string describing the value.
	 */
	@Override
	public String toString() {
		// Shows only the color, not auto or hidden, and has no leading zeros: blue prints as
		// "0xff".
		return "0x" + Integer.toHexString(getColor());
	}

	// named colors
	private static Map NAMED_COLORS = new HashMap();
	
	static {
		// Keys must be lower case with no surrounding spaces, because setValue lower-cases and
		// trims its input before the lookup.
		NAMED_COLORS.put("black", 		new RgbColor(0, 0, 0));
		NAMED_COLORS.put("blue", 		new RgbColor(0, 0, 255));
		NAMED_COLORS.put("cyan", 		new RgbColor(0, 255, 255));
		NAMED_COLORS.put("green", 		new RgbColor(0, 255, 0));
		NAMED_COLORS.put("magenta", 	new RgbColor(255, 0, 255));
		NAMED_COLORS.put("red", 		new RgbColor(255, 0, 0));
		NAMED_COLORS.put("yellow", 		new RgbColor(255, 255, 0));
		NAMED_COLORS.put("white", 		new RgbColor(255, 255, 255));
		NAMED_COLORS.put("dark-blue", 	new RgbColor(0, 0, 128));
		NAMED_COLORS.put("darkblue", 	new RgbColor(0, 0, 128));
		NAMED_COLORS.put("dark-cyan", 	new RgbColor(0, 128, 128));
		NAMED_COLORS.put("darkcyan", 	new RgbColor(0, 128, 128));
		NAMED_COLORS.put("dark-green", 	new RgbColor(0, 128, 0));
		NAMED_COLORS.put("darkgreen", 	new RgbColor(0, 128, 0));
		NAMED_COLORS.put("dark-magenta",new RgbColor(128, 0, 128));
		NAMED_COLORS.put("darkmagenta", new RgbColor(128, 0, 128));
		NAMED_COLORS.put("dark-red", 	new RgbColor(128, 0, 0));
		NAMED_COLORS.put("darkred", 	new RgbColor(128, 0, 0));
		NAMED_COLORS.put("dark-yellow", new RgbColor(128, 128, 0));
		NAMED_COLORS.put("darkyellow", 	new RgbColor(128, 128, 0));
		NAMED_COLORS.put("dark-gray", 	new RgbColor(128, 128, 128));
		NAMED_COLORS.put("darkgray", 	new RgbColor(128, 128, 128));
		NAMED_COLORS.put("light-gray", 	new RgbColor(192, 192, 192));
		NAMED_COLORS.put("lightgray", 	new RgbColor(192, 192, 192));
		NAMED_COLORS.put("silver", 		new RgbColor(192, 192, 192));
		NAMED_COLORS.put("gray", 		new RgbColor(128, 128, 128));
		NAMED_COLORS.put("maroon", 		new RgbColor(128, 0, 0));
		NAMED_COLORS.put("purple", 		new RgbColor(128, 0, 128));
		NAMED_COLORS.put("fuchsia", 	new RgbColor(255, 0, 255));
		NAMED_COLORS.put("lime", 		new RgbColor(0, 255, 0));
		NAMED_COLORS.put("olive", 		new RgbColor(128, 128, 0));
		NAMED_COLORS.put("navy", 		new RgbColor(0, 0, 128));
		NAMED_COLORS.put("teal", 		new RgbColor(0, 128, 128));
		NAMED_COLORS.put("aqua", 		new RgbColor(0, 255, 255));
	}
}
