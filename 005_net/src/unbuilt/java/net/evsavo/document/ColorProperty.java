/*
 * Holds a color in two forms: the specified values (an RGB property plus theme color, tint and
 * shade properties) and a resolved RgbColor used for rendering. Direct setters clear the theme
 * fields and update both forms together, while calculateColor re-derives the resolved color from a
 * Theme when a theme color is set, or from the RGB property otherwise. Tint and shade are stored
 * as integers on a shared fixed-point scale, and the docx, pptx and xlsx getters and setters
 * convert to and from each format's notation.
 */
package net.evsavo.document;

import net.evsavo.env.ColorDecoder;

/**
 * Used for backgound, foreground, text color
 */
public class ColorProperty extends Property {
	// actual color fields
	private RgbColor rgbColor;

	// string/hex format fields
	private RgbProperty rgpProp;
	private StringProperty themeColor; // for docx, pptx
    private IntProperty themeTint; // docx only
	private IntProperty themeShade; // docx only
	/**
	 * Fixed-point scale where 1.0 maps to 25500000. A docx hex "80" (128) is stored as 128 *
	 * 25500000 / 255 = 12800000, and reading it back gives 12800000 * 255 / 25500000 = 128, so
	 * "80".
	 */
	private static double TINT_SCALE = 25500000.0;

	/**
	 * -1 means not indexed; isIndexed tests for a value of zero or more.
	 */
	private int index;

	public ColorProperty() {

		rgbColor = new RgbColor();
		rgpProp = new RgbProperty();
		themeColor = new StringProperty();
        themeTint = new IntProperty();
		themeShade = new IntProperty();
		index = -1;
	}

	public ColorProperty(ColorProperty other) {
		rgbColor = new RgbColor(other.rgbColor);
		rgpProp = new RgbProperty(other.rgpProp);
		themeColor = new StringProperty(other.themeColor);
		themeTint = new IntProperty(other.themeTint);
		themeShade = new IntProperty(other.themeShade);
		index = other.index;
	}
	
	public ColorProperty(RgbProperty prop) { // upgrade to ColorProperty
		rgpProp = new RgbProperty(prop);
		rgbColor = new RgbColor(prop.getRgbColor());
		themeColor = new StringProperty();
        themeTint = new IntProperty();
		themeShade = new IntProperty();
		index = -1;
	}

	public void assign(ColorProperty value, int styleCopy) {
		// Bit 0x800 is added to the copy mode only when the source is set. The resolved color and
		// index are copied only if calcAssignMode allows it, while each sub-property applies the
		// mode on its own.
		styleCopy = (value.isSet() ? styleCopy |= 0x800 : styleCopy);
		if (calcAssignMode(isSet(), value.isSet(), styleCopy)) {
			rgbColor.assign(value.rgbColor);
            index = value.index;
		}
		rgpProp.assign(value.rgpProp, styleCopy);
		themeColor.assign(value.themeColor, styleCopy);
        themeTint.assign(value.themeTint, styleCopy);
		themeShade.assign(value.themeShade, styleCopy);
	}

	public void reset() {
		rgbColor.reset();
		rgpProp.reset();
		themeColor.reset();
        themeTint.reset();
		themeShade.reset();
		index = -1;
	}

	/* color fields defs */
	public int getColorAsInt() {
		return rgbColor.getColor();
	}

	public ColorDecoder getJavaColor() {
		return new ColorDecoder(getRed(), getGreen(), getBlue());
	}

	public int getRed() {
		return rgbColor.getRed();
	}

	public int getGreen() {
		return rgbColor.getGreen();
	}

	public int getBlue() {
		return rgbColor.getBlue();
	}
	
	/* string fields defs */
	public String getValRgbOrAuto() {
		return rgpProp.getValue();
	}

	public RgbProperty getRgbProperty() {
		return rgpProp;
	}

	public RgbColor getRgbColor() {
		return rgbColor;
	}

	public StringProperty getThemeColor() {
		return themeColor;
	}

	public String getDocxThemeTint() {
		double val = themeTint.getValue();
		// Example: a stored tint of 12750000 gives 127.5, which rounds to 128 and becomes "80".
		val = (val * 255) / TINT_SCALE;
		return toHexByte((int)Math.round(val));
	}

    public String getXlsxThemeTint() {
        if (themeTint.isSet()) {
            // With no tint set, the shade is turned back into xlsx's negative form: a shade of
            // 16575000 gives 0.65 - 1.0 = -0.35.
            return Double.toString(themeTint.getValue() / TINT_SCALE);
        } else {
            return Double.toString( (themeShade.getValue() / TINT_SCALE) - 1.0);
        }
    }

	private static String toHexByte(int inhex) {
		StringBuffer hex = new StringBuffer(Integer.toHexString(inhex));
		while (hex.length() < 2)
			hex.insert(0, '0');
		// Pads to at least two digits and uppercases, so 10 becomes "0A".
		return hex.toString().toUpperCase();
	}

	public void setDocxThemeTint(String s) {
		if (s == null || s.length() == 0)
			return;
		double inDec = Integer.parseInt(s, 16);
		double val = (inDec * TINT_SCALE) / 255;
		themeTint.setValue((int)Math.round(val));
	}

	public void setPptxThemeTint(String s) {
		if (s == null || s.length() == 0)
			return;
		// pptx gives thousandths of a percent: "75000" becomes 75000 * 25500000 / 100000 =
		// 19125000.
		double inDec = Long.parseLong(s);
		double val = (inDec * TINT_SCALE) / 100000;
		themeTint.setValue((int)Math.round(val));
	}

    public void setXlsxThemeTint(String s) {
        if (s == null || s.length() == 0)
            return;
        double inDec = Double.parseDouble(s);
        // A non-negative value is a tint; a negative one is a shade offset from 1.0. For example,
        // -0.35 is stored as a shade of 0.65 * 25500000 = 16575000, which getXlsxThemeTint
        // reverses.
        if (inDec >= 0) {
            int val = (int)Math.round(inDec * TINT_SCALE);
            themeTint.setValue(val);
        } else {
            int val = (int)Math.round((1.0 + inDec) * TINT_SCALE);  // subtract abs from 1.0 to get shade
            themeShade.setValue(val);
        }
    }

    public String getDocxThemeShade() {
		double val = themeShade.getValue();
		val = (val * 255) / TINT_SCALE;
		return toHexByte((int)Math.round(val));
	}
	
	public void setDocxThemeShade(String s) {
		if (s == null || s.length() == 0)
			return;
		double inDec = Integer.parseInt(s, 16);
		double val = (inDec * TINT_SCALE) / 255;
		themeShade.setValue((int)Math.round(val));
	}

	public boolean isSet() {
		// Only the specified fields count; the resolved color and index do not make the property
		// set.
		return rgpProp.isSet() || themeColor.isSet() || themeTint.isSet() || themeShade.isSet();
	}

	public boolean isThemeTintSet() {
		return themeTint.isSet();
	}

	public boolean isThemeShadeSet() {
		return themeShade.isSet();
	}

    public boolean IsXlsxThemeTintOrShadeSet() {
        return themeTint.isSet() || themeShade.isSet();
    }

    public boolean isIndexed() {
        return (index >= 0);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int newIndex) {
        index = newIndex;
    }

	/* setters */
	public void setNull() {
		reset();
		// Resets everything, then sets black through the RGB property and copies it into the
		// resolved color.
		rgpProp.assign(RgbProperty.BLACK, 31);
		rgbColor.assign(rgpProp.getRgbColor());
	}
	
	public void setValue(String colorValue) {
		// Clearing the theme fields makes a later calculateColor use this RGB value instead of a
		// theme color.
		themeColor.reset();
        themeTint.reset();
		themeShade.reset();

		rgpProp.setValue(colorValue);
		rgbColor.setValue(getRgbProperty().getRgbColor());
	}

	public void setValue(RgbColor newColor) {
		themeColor.reset();
        themeTint.reset();
		themeShade.reset();

		rgpProp.setValue(newColor);
		rgbColor.setValue(newColor);
	}

	public void setValue(RgbProperty newColor) {
		themeColor.reset();
        themeTint.reset();
		themeShade.reset();

		rgpProp.assign(newColor, 47);
		rgbColor.setValue(getRgbProperty().getRgbColor());
	}
	
	/**
	 * Like setValue(RgbColor), but the RGB property is updated through setValueNoDirty.
	 */
	public void setValueNoDirty(RgbColor newColor) {
		themeColor.reset();
        themeTint.reset();
		themeShade.reset();

		rgpProp.setValueNoDirty(newColor);
		rgbColor.setValue(newColor);
	}

	public void setValue(ColorDecoder newColor) {
		themeColor.reset();
        themeTint.reset();
		themeShade.reset();

		rgpProp.setValue(newColor);
		rgbColor.setValue(newColor);
	}

	public void setIndexedValue(int newIndex, ColorDecoder newColor) {
		themeColor.reset();
        themeTint.reset();
		themeShade.reset();

		rgpProp.setValue(newColor);
		rgbColor.setValue(newColor);
		index = newIndex;
	}

	/**
	 * Theme fields are left unchanged here, unlike the value setters.
	 */
	public void setAuto(RgbColor autoColor) {
		rgpProp.setAuto(true, autoColor);
		rgbColor.assign(autoColor);
	}

	public void calculateColor(Theme theme) {
		// Needs both a theme and a set theme color. When both tint and shade are set, tint is
		// applied first and then shade. Otherwise the resolved color is copied from the RGB
		// property, so a change made directly on that property shows up only after this call.
		if (theme.hasTheme() && themeColor.isSet()) {
			RgbColor themeRgb = theme.getThemeColor(themeColor.getValue());
			if (themeTint.isSet() || themeShade.isSet() ) {
				HslColor hslColor = new HslColor(themeRgb);
				if (themeTint.isSet())
					hslColor.tint( themeTint.getValue() / TINT_SCALE);
				if (themeShade.isSet())
					hslColor.shade(themeShade.getValue() / TINT_SCALE);
				themeRgb = hslColor.toRgb();
			}
			rgbColor.assign(themeRgb);
		} else {
			rgbColor.assign(rgpProp.getRgbColor());
		}    
	}

	/**
	 * Compares the resolved color and index as well as the specified fields; hashCode combines the
	 * same six fields, so the two stay consistent.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final ColorProperty that = (ColorProperty) o;

		if (!rgbColor.equals(that.rgbColor)) return false;
		if (!rgpProp.equals(that.rgpProp)) return false;
		if (!themeColor.equals(that.themeColor)) return false;
		if (!themeShade.equals(that.themeShade)) return false;
		if (!themeTint.equals(that.themeTint)) return false;
		if (index != that.index) return false;

		return true;
	}

	public int hashCode() {
		int result;
		result = rgbColor.hashCode();
		result = 31 * result + rgpProp.hashCode();
		result = 31 * result + themeColor.hashCode();
		result = 31 * result + themeTint.hashCode();
		result = 31 * result + themeShade.hashCode();
		result = 31 * result + index;
		return result;
	}

	public String toString() {
		return "0x" + Integer.toHexString(getColorAsInt());
	}

}
