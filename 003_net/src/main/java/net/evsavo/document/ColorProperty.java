package net.evsavo.document;

import net.evsavo.env.ColorDecoder;

/**
 * Holds a color in two forms. The stored form is rgpProp plus an optional theme name, tint and
 * shade. The resolved form is rgbColor. isSet, assign and the setters work on the stored form, and
 * calculateColor derives rgbColor from it.
 */
public class ColorProperty extends Property {
    // Shared instances built from the RgbProperty constants.
    public static ColorProperty BLACK = new ColorProperty(RgbProperty.BLACK);
    public static ColorProperty WHITE = new ColorProperty(RgbProperty.WHITE);
    public static ColorProperty AUTO = new ColorProperty(RgbProperty.AUTO);
    private RgbColor rgbColor;
	private RgbProperty rgpProp;
	
	// Name of the reference color for theme-based colors
	protected StringProperty themeColor;

	// Tinting factor for this theme color (DOCX, PPTX).
	// This is between 0 (no effect) and SCALE (fully white)
	protected IntProperty themeTint;

	 // Shading factor for this theme color (DOCX).
	 // This is between 0 (no effect) and SCALE
	protected IntProperty themeShade;

	/**
	 * Palette index. -1 means not indexed, and isIndexed treats any value of 0 or more as indexed.
	 */
	private int index; 
	
	// Full scale of the tint and shade values; DOCX stores them as 0..255
	private static double SCALE = 255.0 * 100000;

	/** Create a color property with no color set. */
	public ColorProperty()
	{ 
		rgbColor = new RgbColor();
		rgpProp = new RgbProperty();
		themeColor = new StringProperty();
		themeTint = new IntProperty();
		themeShade = new IntProperty();
		index = -1; 
	}
	
	/** Duplicate a color property. */
	public ColorProperty(ColorProperty prop) 
	{ 
		rgbColor = new RgbColor(prop.rgbColor);
		rgpProp = new RgbProperty(prop.rgpProp);
		themeColor = new StringProperty(prop.themeColor);
		themeTint = new IntProperty(prop.themeTint);
		themeShade = new IntProperty(prop.themeShade);
		
		index = prop.index;
	}
	
	/** Create a color property based on an existing RgbProperty. */
	public ColorProperty(RgbColor myValue)
	{
		this();
		rgbColor = new RgbColor(myValue);
	}

	public ColorProperty(RgbProperty basedOn) 
	{ 
		rgpProp = new RgbProperty(basedOn);
		rgbColor = new RgbColor(basedOn.getRgbColor());
		themeColor = new StringProperty();
		themeTint = new IntProperty();
		themeShade = new IntProperty();
		
		index = -1;
	}

    /**
     * Copy a property into this one according to the dup mode.
     *
     * @param from     Original we are getting data from.
     * @param dupMode the assign mode; SRC_IS_SET is added when from is set.
     */
    public void assign(ColorProperty from, int dupMode) {
        // rgbColor and index are copied only when calcAssignMode allows it for this mode. Each
        // stored part then applies its own rule with the same mode, so parts can be taken from
        // from even when rgbColor is kept.
        boolean fromSet = from.isSet();
        int mode = (fromSet ? (dupMode | SRC_IS_SET) : dupMode);
        if (calcAssignMode(this.isSet(), from.isSet(), mode)) {
            rgbColor.assign(from.rgbColor);
            index = from.index;
        }
        rgpProp.assign(from.rgpProp, mode);
        themeColor.assign(from.themeColor, mode);
        themeTint.assign(from.themeTint, mode);
        themeShade.assign(from.themeShade, mode);
    }

    /**
     * Set this property back to its default state.
     */
    @Override
    public void reset() {
        rgbColor.reset();
        rgpProp.reset();
        themeColor.reset();
        themeTint.reset();
        themeShade.reset();
        index = -1;
    }

	/**
	 * Get the value as an int.
	 */
	public int getColorAsInt()
	{
		return rgbColor.getColor();
	}

	/**
	 * Get the color as a ColorDecoder.
	 */
	public ColorDecoder getJavaColor()
	{
		return new ColorDecoder(this.getRed(), this.getGreen(), this.getBlue());
	}

	public int getRed() { return rgbColor.getRed(); }
	public int getGreen() { return rgbColor.getGreen(); }
	public int getBlue() { return rgbColor.getBlue(); }
	
	public String getValRgbOrAuto() { return rgpProp.getValue(); }

	public RgbProperty getRgbProperty() { return rgpProp; }
	public RgbColor getRgbColor() { return rgbColor; }
	public RgbColor getValue() { return rgbColor; }
	
	public StringProperty getThemeColor() { return themeColor; }

	/**
	 * Return theme tint converted to a DOCX tint factor string (DOCX).
	 */
	public String getDocxThemeTint() {
		// Scales the tint back to 0..255 for a two-digit hex byte. For example, 12,750,000 gives
		// 127.5, which rounds to 128 and is written as "80".
		int icon = (int) Math.round(themeTint.getValue() * 255.0 / SCALE);
		return toHexByte(icon);
	}

	/**
	 * Return theme tint converted to a XLSX tint factor string (XLSX).
     */
	public String getXlsxThemeTint() {
		// XLSX uses values like:
		// -0.5 = 50% shade, 0.25 = 25% tint, 0.90 = 90% tint, 1.0 = white, 0.0 = no change
		if (themeTint.isSet()) {
			// A set tint wins and any shade is ignored. For example, 12,750,000 is written as
			// "0.5".
			return Double.toString(themeTint.getValue() / SCALE);
		} else {
			// Without a tint, the shade is written as a negative factor: a shade of 12,750,000
			// gives 0.5 - 1 = -0.5.
			return Double.toString(themeShade.getValue() / SCALE - 1);
		}
	}

	/**
	 * Convert a value to 2-digit hex value string.
	 * @param icon 0-255 value
	 * @return 2 digit hex string (0-FF)
     */
	static private String toHexByte(int icon) {
		// Pads to at least two digits, so 10 gives "0A". Values above 255 give more digits, and
		// negative values give eight.
		StringBuffer bytes = new StringBuffer(Integer.toHexString(icon));
		while (bytes.length() < 2 ) {
			bytes.insert(0, '0');
		}
		return bytes.toString().toUpperCase();
	}

    /**
     * Set tint from a DOCX 0-255 hex value string.
	 */
    public void setDocxThemeTint(String tint) {
    	// Null or empty input leaves the tint as it was. Any other text must be hex, or parseInt
    	// throws NumberFormatException.
    	if (tint == null || tint.length() == 0) {
    		return;
		}
		// "80" is 128, stored as 128 * 25,500,000 / 255 = 12,800,000.
		double dTint = ((double) Integer.parseInt(tint, 16)) * SCALE / 255.0;
		this.themeTint.setValue((int) Math.round(dTint));
    }

    /**
     * Set tint from a 0-100,000 based PPTX value string (0..SCALE based tint!).
     */
	public void setPptxThemeTint(String tint) {
		if (tint == null || tint.length() == 0) {
			return;
		}
		// PPTX uses 100,000 for full scale, so "50000" is stored as 12,750,000.
		double dTint = ((double) Long.parseLong(tint)) * SCALE / ((double) 100000);
		this.themeTint.setValue((int) Math.round(dTint));
	}

	/** Return the tint as a fraction of the full scale. */
	public double getPptxThemeTintPct() {
		// Reverses the scaling to a fraction, so 12,750,000 returns 0.5.
		return themeTint.getValue() / SCALE;
	}

	/**
	 * Set tint from a XLSX-style tint factor string (see getXlsxThemeTint()).
	 * @param tint XLSX tint factor
     */
	public void setXlsxThemeTint(String tint) {
		if (tint == null || tint.length() == 0) {
			return;
		}
		// Throws NumberFormatException for text that is not a number.
		double dTint = Double.parseDouble(tint);
		if (dTint >= 0) {
			// 0-1 or 0..SCALE / tint
			int iTint = (int) Math.round(SCALE * dTint);
			this.themeTint.setValue(iTint);
		} else {
			// -1..0 shade values (i.e. 90% shade equals to a 10% tint)
			int iTint = (int) Math.round(SCALE * (dTint + 1));
			this.themeShade.setValue(iTint);
		}
	}

    /** Return the shade (DOCX). */
    public String getDocxThemeShade() {
        // This is between 0 (no effect) and SCALE!!!
        // Note: Word wants an int for storage (0..255 range)
        int icon = (int) Math.round(themeShade.getValue() * 255.0 / SCALE);
        // A shade of SCALE becomes 255, written as "FF".
        return toHexByte(icon);
    }

    /** Set shading factor from a 0-255 DOCX style hex value string. */
    public void setDocxThemeShade(String shade) {
        if (shade == null || shade.length() == 0) {
            return;
        }
        // DOCX uses values between 0..255 to store these properties
        double dShade = ((double) Integer.parseInt(shade, 16)) * SCALE / 255.0;
        // "FF" gives 255 * 25,500,000 / 255 = 25,500,000.
        this.themeShade.setValue((int) Math.round(dShade));
    }

    @Override
    public boolean isSet() {
        // rgbColor and index are not consulted here. They are derived from, or set alongside, the
        // parts tested here.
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

	public boolean isIndexed() { return index >= 0; }  
	public int getIndex() { return index; }  
	public void setIndex(int ind) { index = ind; }  

	/**
	 * Set the property to the black value.
	 */
	public void setNull()
	{
		// reset runs first and clears any theme name, tint, shade and index, so only black
		// remains.
		reset();
		rgpProp.assign(RgbProperty.BLACK, 31);
		rgbColor.assign(rgpProp.getRgbColor());
	}
	
	/** Set the color from an XML string. */
	public void setValue(String value)
	{
		// Reset the theme color and shade
		themeColor.reset();
		themeTint.reset();
		themeShade.reset();

		// Theme parts are cleared so that calculateColor takes rgbColor from rgpProp instead of
		// the theme. The index is left as it was.
		rgpProp.setValue(value);
		// rgbColor follows the parsed value held by rgpProp, not the raw string.
		rgbColor.setValue(rgpProp.getRgbColor());
	}
	
	/** Set the color from an RGB color. */
	public void setValue(RgbColor value)
	{
		// Reset the theme color and shade
		themeColor.reset();
		themeTint.reset();
		themeShade.reset();

		rgpProp.setValue(value);
		rgbColor.setValue(value);
	}
	
	/** Set the color from an RGB property. */
	public void setValue(RgbProperty value)
	{
		// Reset the theme color and shade
		themeColor.reset();
		themeTint.reset();
		themeShade.reset();

		rgpProp.assign(value, Property.MODE_ASSIGN);
		rgbColor.setValue(getRgbProperty().getRgbColor());
	}

	/** Set the color from an RGB color without marking it dirty. */
	public void setValueNoDirty(RgbColor rgb)
	{
		// Reset the theme color and shade
		themeColor.reset();
		themeTint.reset();
		themeShade.reset();

		// Same as setValue(RgbColor), except that rgpProp is updated through setValueNoDirty.
		rgpProp.setValueNoDirty(rgb);
		rgbColor.setValue(rgb);
	}

	/** Set the color from a ColorDecoder. */
	public void setValue(ColorDecoder color)
	{
		// Reset the theme color and shade
		themeColor.reset();
		themeTint.reset();
		themeShade.reset();

		rgpProp.setValue(color);
		rgbColor.setValue(color);
	}

	/** Set the color from a ColorDecoder and its index. */
	public void setIndexedValue(int ind, ColorDecoder color)
	{
		// Reset the theme color and shade
		themeColor.reset();
		themeTint.reset();
		themeShade.reset();

		rgpProp.setValue(color);
		rgbColor.setValue(color);
		// Unlike the setValue overloads, this also records the index.
		index = ind; 
	}
	
	/**
	 * Set the color to auto, but with the color passed in
	 * in the colorRgb member.
	 */
	public void setAuto(RgbColor value)
	{
		// Theme name, tint and shade are not reset here, so a later calculateColor with a theme
		// may still replace rgbColor.
		rgpProp.setAuto(true, value);
		rgbColor.assign(value);
	}
	
	/**
	 * Calculate the rgb value based on the theme if there is one.
	 */
	public void calculateColor(Theme theme)
	{
		// theme must be non-null. Without a theme or a theme color name, tint and shade are
		// ignored and rgbColor comes from rgpProp.
		if (!theme.hasTheme() || !themeColor.isSet()) {
			rgbColor.assign(rgpProp.getRgbColor());
		} else {
			RgbColor rgbCol = theme.getThemeColor(themeColor.getValue());
			// Tint is applied before shade when both are set. Each is passed as a fraction of
			// SCALE, for example 0.5 for 12,750,000.
			if (themeTint.isSet() || themeShade.isSet()) {
				HslColor hslCol = new HslColor(rgbCol);
				if (themeTint.isSet()) {
					hslCol.tint(themeTint.getValue() / SCALE);
				}
				if (themeShade.isSet()) {
					hslCol.dimLightness(themeShade.getValue() / SCALE);
				}
				rgbCol = hslCol.toRgbColor();
			}
			rgbColor.assign(rgbCol);
		}
	}

    /**
     * The color for the given theme without storing it: the theme color when the theme has one and
     * a theme color name is set, with tint and shade applied by toHsl; otherwise the stored RGB
     * value, or null when there is none. The default color is not used by the stored RGB value.
     */
    public RgbColor resolve(Theme theme, RgbColor defaultColor) {
        if (theme != null && theme.hasTheme() && themeColor.isSet()) {
            RgbColor base = theme.getThemeColor(themeColor.getValue());
            if (hasLumAdjust()) {
                HSLColor hsl = toHsl(base);
                return hsl.toRgb();
            }
            return base;
        }
        return rgpProp.isSet() ? rgpProp.getRgbColor() : null;
    }

    protected boolean hasLumAdjust() {
        return themeTint.isSet() || themeShade.isSet();
    }

    /**
     * When both are set, the tint is applied before the shade.
     */
    protected HSLColor toHsl(RgbColor rgbColor) {
        HSLColor hsl = new HSLColor(rgbColor);
        if (themeTint.isSet()) {
            hsl.lighten(themeTint.getValue() / SCALE);
        }
        if (themeShade.isSet()) {
            final double darkStep = themeShade.getValue() / SCALE;
            hsl.darken(darkStep);
        }
        return hsl;
    }

    /** Indicate whether some other object is "equal to" this one. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        ColorProperty rhs = (ColorProperty) obj;
        return this.rgbColor.equals(rhs.rgbColor)
            && this.rgpProp.equals(rhs.rgpProp)
            && this.themeColor.equals(rhs.themeColor)
            && this.themeShade.equals(rhs.themeShade)
            && this.themeTint.equals(rhs.themeTint)
            && this.index == rhs.index;
    }

    /** Return a hash code value for the object. */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects hash alike.
        return rgbColor.hashCode() ^ rgpProp.hashCode() ^ themeColor.hashCode() ^ themeTint.hashCode()
                ^ themeShade.hashCode() ^ index;
    }

    /** Return the color as a hex string. */
    @Override
    public String toString() {
        // No padding is added, so a value of 255 prints as "0xff".
        return "0x" + Integer.toHexString(getColorAsInt());
    }
}
