package net.evsavo.bean;

import java.awt.Color;

/**
 * This holds the result of a Java Bean access and any additional (currently font) properties that should be displayed with the value.
 * 
 */
public class BeanResult {
	public Object value;
	/**
	 * A null style field means not set. toString prints a style only when it is non-null, as ON or
	 * OFF for the Booleans.
	 */
	public Boolean bold = null;
	public Boolean italic = null;
	public Boolean underline = null;
	public Color fontColor = null;
	public Float fontSize = null;
	public String fontName = null;
	public boolean resetBack = true;
	public String key;

	public BeanResult(String val) {
		value = val;
	}

	public void setColor(Color col) {
		fontColor = col;
	}

	public String toString() {
		// For value "x" with bold true, other styles null and resetBack true, this gives "'x'
		// BOLD_ON RESET".
		return "'" + (value == null ? "null" : value) + "' " + (bold == null ? "" : bold ? "BOLD_ON " : "BOLD_OFF ") + (italic == null ? "" : italic ? "ITALIC_ON " : "ITALIC_OFF ")
				+ (underline == null ? "" : underline ? "UNDERLINE_ON " : "UNDERLINE_OFF ") + (fontColor == null ? "" : "FONT_CLR:0x" + Integer.toHexString(fontColor.getRGB()) + " ")
				+ (fontSize == null ? "" : "FONT_SIZE:" + fontSize + " ") + (fontName == null ? "" : "FONT:" + fontName + " ") + (resetBack ? "RESET" : "");
	}
}
