package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.env.ColorDecoder;
import net.evsavo.util.AssertException;

/**
 * This will hold all of the color information for a single color for a document
 * user. Default color is black.
 */
public class ColorAttributes implements Serializable, Comparable {

    /**
     * Channel values; the asserting constructor and setters keep them in 0 to 255, but the other
     * constructors store whatever they are given.
     */
    private int red;
    private int green;
    private int blue;
    private float tint;
    private float shade;
    private int index = -1;
    private boolean isUseColor;
    private boolean isAuto;

    private String themeColor; // for docx, pptx
    private String themeTint; // docx only
    private String themeShade; // docx only
    private String themeFill; // docx only
    private String themeFillTint; // docx only
    private String themeFillShade; // docx only

	private static final ColorAttributes BLACK_COLOR = new ColorAttributes(0,0,0, false);
	private static final ColorAttributes WHITE_COLOR = new ColorAttributes(0xFF,0xFF,0xFF, false);

    public ColorAttributes(RgbColor color) {
        red = color.getRed();
        green = color.getGreen();
        blue = color.getBlue();
        isUseColor = true;
        isAuto = false;
    }

    public ColorAttributes(String rgb) {
        // The argument is hex digits with no prefix, such as "FF8000"; the "0x" is added here.
        RgbColor color = new RgbColor("0x" + rgb);
        red = color.getRed();
        green = color.getGreen();
        blue = color.getBlue();
        isUseColor = true;
        isAuto = false;
    }

    public static ColorAttributes factory() {
        return new ColorAttributes(0, 0, 0, false);
    }

    /**
     * The last argument is stored as isUseColor, so factory() yields black with isUseColor false.
     */
    ColorAttributes(int r, int g, int b, boolean useDefaultColor) {
        red = r;
        green = g;
        blue = b;
        isUseColor = useDefaultColor;
        isAuto = false;
    }

    public ColorAttributes() {
        red = 0;
        green = 0;
        blue = 0;
        isUseColor = false;
        isAuto = false;
    }

    public ColorAttributes(int r, int g, int b) {
        AssertException._assert(0 <= r && r <= 255);
        AssertException._assert(0 <= g && g <= 255);
        AssertException._assert(0 <= b && b <= 255);
        red = r;
        green = g;
        blue = b;
        isUseColor = true;
        isAuto = false;
    }


    public ColorAttributes(
            ColorAttributes other) {
        // A null source copies BLACK_COLOR, so isUseColor is false and index is -1.
        if (other == null) {
            // Use black
            this.assign(BLACK_COLOR);
        } else {
            assign(other);
        }
    }

    public ColorAttributes(int index, RgbColor color) {
        this.index = index;
        red = color.getRed();
        green = color.getGreen();
        blue = color.getBlue();
        isAuto = false;
        isUseColor = true;
    }

    /**
     * Sets this style to the values passed in
     *
     * @param otherAttributes the attributes to copy from
     */
    public void assign(ColorAttributes otherAttributes) {
        this.red = otherAttributes.red;
        this.green = otherAttributes.green;
        this.blue = otherAttributes.blue;
        this.isUseColor = otherAttributes.isUseColor;
        this.isAuto = otherAttributes.isAuto;

        this.themeColor = otherAttributes.themeColor;
        this.themeTint = otherAttributes.themeTint;
        this.themeShade = otherAttributes.themeShade;
        this.themeFill = otherAttributes.themeFill;
        this.themeFillTint = otherAttributes.themeFillTint;
        this.themeFillShade = otherAttributes.themeFillShade;

        this.tint = otherAttributes.tint;
        this.shade = otherAttributes.shade;
        this.index = otherAttributes.index;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ColorAttributes)) {
            return false;
        }
        if ((o == null)) {
            return false;
        }
        ColorAttributes other = (ColorAttributes) o;
        // Two auto colors are equal whatever their RGB. An auto color never equals a non-auto one.
        if (isAuto) {
            return other.isAuto;
        }
        if (other.isAuto) {
            return false;
        }
        return red == other.red && green == other.green && blue == other.blue;
    }

    public boolean equalsIgnoreAuto(Object o) {
        if (!(o instanceof ColorAttributes)) {
            return false;
        }
        ColorAttributes other = (ColorAttributes) o;
        return red == other.red && green == other.green && blue == other.blue;
    }

    /**
     * Tests docx specific theme materials.
     *
     * @param o the other item
     * @return if they are equal
     */
    public boolean isThemeStuffEqual(ColorAttributes o) {
        // Only theme fields that are set on this object are compared. A null here matches any
        // value on the other side, so swapping the operands can change the result.
        boolean ret = true;
        if (themeColor != null)
            ret &= themeColor.equals(o.themeColor);
        if (themeTint != null)
            ret &= themeTint.equals(o.themeTint);
        if (themeShade != null)
            ret &= themeShade.equals(o.themeShade);
        if (themeFill != null)
            ret &= themeFill.equals(o.themeFill);
        if (themeFillTint != null)
            ret &= themeFillTint.equals(o.themeFillTint);
        if (themeFillShade != null)
            ret &= themeFillShade.equals(o.themeFillShade);

        return ret;
    }

    public int hashCode() {
        if (isAuto)
            return -1;
        return getColor();
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setAuto(boolean auto, ColorAttributes autoColor) {
        isAuto = auto;
        // isUseColor becomes true even when auto is false, and the RGB is always taken from
        // autoColor.
        isUseColor = true;
        red = autoColor.red;
        green = autoColor.green;
        blue = autoColor.blue;
    }

    public int getIndex() {
        return index;
    }

    public void setIndexedColor(RgbColor color) {
        // Requires an index given at construction or copied by assign; only the index content is
        // replaced.
        AssertException._assert(index >= 0);

        red = color.getRed();
        green = color.getGreen();
        blue = color.getBlue();
    }

    public boolean isIndexed() {
        return (index >= 0);
    }

    public int getColor() {
        // Packs the channels as 0xRRGGBB. For example, (255,128,0) gives 0xFF8000. The result is
        // only meaningful while each channel is in 0 to 255.
        return (red << 16) | (green << 8) | blue;
    }

    public ColorDecoder getJavaColor() {
        return new ColorDecoder(red, green, blue);
    }

    public RgbColor getRgbColor() {
        return new RgbColor(red, green, blue);
    }

    public void setRed(int r) {
        AssertException._assert(0 <= r && r <= 255);
        red = r;
    }

    public int getRed() {
        return red;
    }

    public void setGreen(int g) {
        AssertException._assert(0 <= g && g <= 255);
        green = g;
    }

    public int getGreen() {
        return green;
    }

    public void setBlue(int b) {
        AssertException._assert(0 <= b && b <= 255);
        blue = b;
    }

    public int getBlue() {
        return blue;
    }

    public boolean isUseColor() {
        return (isUseColor);
    }

    public String toString() {
        String sRgb = "" + red + "," + green + "," + blue;
        if (isAuto)
            sRgb = "auto";

        return "RGB(" + sRgb + ")" + (isUseColor ? ":USE" : "");
    }

    /**
     * Converts it to an HTML color (note: does NOT put any pre or post codes on it).
     *
     * @return this color as an HTML string, in RRGGBB format (two hex chars for each red, green and blue saturation).
     */
    public String toHex() {
        // Each channel is padded to two lowercase digits by inserting zeros at the start of that
        // channel. Example: (10, 0, 255) builds "0a", then "0a00", then "0a00ff".
        StringBuffer buf = new StringBuffer();

        buf.append(Integer.toHexString(red));
        while (buf.length() < 2) {
            buf.insert(0, "0");
        }

        buf.append(Integer.toHexString(green));
        while (buf.length() < 4) {
            buf.insert(2, "0");
        }

        buf.append(Integer.toHexString(blue));
        while (buf.length() < 6) {
            buf.insert(4, "0");
        }

        return buf.toString();
    }


    /**
     * Does comparison based on the color value.
     *
     * @param o the other color attributes
     * @return negative, zero or positive
     */
    public int compareTo(Object o) {
        // With packed values of at most 0xFFFFFF, this subtraction cannot overflow.
        return (getColor() - ((ColorAttributes) o).getColor());
    }

    /**
     * Returns the full 6 digit hex string for the color.
     *
     * @return the 6 digit hex string
     */
    public String fullString() {
        // sure there is a better way.
        StringBuffer sRet = new StringBuffer();
        // Each channel is left-padded to two digits at its own offset. For example, (10,0,255)
        // gives "0a00ff".
        sRet.append(Integer.toHexString(red));
        while (sRet.length() < 2)
            sRet.insert(0, '0');

        sRet.append(Integer.toHexString(green));
        while (sRet.length() < 4)
            sRet.insert(2, '0');

        sRet.append(Integer.toHexString(blue));
        while (sRet.length() < 6)
            sRet.insert(4, '0');

        return sRet.toString();
    }

    /**
     * Set the auto color for a back color. If autocolor was not checked we just returns.
     *
     * @param backColor the background color; if null nothing is changed.
     */
    public void calcAutoColor(ColorAttributes backColor) {
        // Only auto colors are recalculated. A null background leaves the current RGB untouched.
        if (!isAuto || (backColor == null))
            return;

        // Weighted luminance of the background against a quarter of full scale (63.75). Navy
        // (0,0,128) gives 14.08, so the text turns white; grey (128,128,128) gives 128, so it
        // turns black.
        if ((backColor.red * 0.3f + backColor.green * 0.59f + backColor.blue * 0.11f) < 0xff * 0.25f) {
            red = 0xff;
            green = 0xff;
            blue = 0xff;
        } else {
            red = 0;
            green = 0;
            blue = 0;
        }
    }

    public void setThemeColor(String s) {
        themeColor = s;
    }

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeTint(String s) {
        themeTint = s;
    }

    /**
     * Sets the theme tint using decimal values as we get from xlsx files.
     *
     * @param s decimal theme tint
     */
    public void setThemeTintDecimal(String s) {
        themeTint = s;

        // Now set red, blue, green values
        float tint = 0.0f;

       try {
		  tint = Double.valueOf(s).floatValue();
           
        } catch (NumberFormatException nfe) {
           // An unparsable value keeps the raw string in themeTint but leaves the RGB unchanged.
           return;
        }

        // A negative xlsx tint is a shade. For example, -0.35 records themeShade "0.65". The tint
        // field is not updated on this path.
        if ( tint < 0.0f ) {
           themeShade = Float.toString(1.0f + tint);
        } 

        applyTintOrShade(tint);
    }

    public String getThemeTint() {
        return themeTint;
    }

    public void setThemeShade(String s) {
        themeShade = s;
    }

    public String getThemeShade() {
        return themeShade;
    }

    /**
     * PPTX stuff.
     * Takes a percentage like 75000 given in pptx
     *
     * @param s percentage value
     */
    public void setTintPercentage(String s) {
        // "75000" gives 0.75. The tint field keeps percent (75), and the fraction drives the color
        // change.
        float tint = Integer.parseInt(s) / 100000.0f;
        this.tint = tint * 100;
        ColorAttributes c = TintColor(this, tint);
        red = c.red;
        green = c.green;
        blue = c.blue;
    }

    /**
     * Takes a hex value like 80 (for 50%)
     *
     * @param s the hex string
     */
    public void setTintHex(String s) {
        // A hex byte is scaled to percent: "80" is 128/255 of 100, about 50.2.
        tint = ((Integer.parseInt(s, 16) / 255.0f) * 100.0f);
        ColorAttributes c = TintColor(this, tint / 100.0f);
        red = c.red;
        green = c.green;
        blue = c.blue;
    }

    /**
     * XLSX stuff.
     * Takes decimal form of tint like -0.35
     *
     * @param s the tint
     */
    public void setTintDecimal(String s) {
       float tint = Double.valueOf(s).floatValue();
        this.tint = tint * 100.0f;

        applyTintOrShade(tint);
    }

    /**
     * Calculates the shade or tint based on the negativeness of the parameter
     * @param tint tint if not negative, otherwise shade minus 1
     */
    private void applyTintOrShade(float tint) {
        ColorAttributes c;
        if (tint >= 0.0f) {
            c = TintColor(this, tint);
        }
        else {
            // A negative value becomes a shade of 1 + value, so -0.35 shades by 0.65.
            tint += 1.0f;
            c = ShadeColor(this, tint);
        }

        red = c.red;
        green = c.green;
        blue = c.blue;
    }

    /**
     * PPTX stuff.
     * Takes a decimal shade value like "60000" for 60%
     *
     * @param s shade
     */
    public void setShadePercentage(String s) {
        float shade = Integer.parseInt(s) / 100000.0f;
        this.shade = shade * 100.0f;
        ColorAttributes c = ShadeColor(this, shade);
        red = c.red;
        green = c.green;
        blue = c.blue;
    }

    /**
     * Takes a hex value like 80 (for 50%)
     *
     * @param s the hex string
     */
    public void setShadeHex(String s) {
        // Same scaling as setTintHex. The shade field keeps percent, and the fraction goes to
        // ShadeColor.
        float shade = ((Integer.parseInt(s, 16) / 255.0f) * 100.0f);
        this.shade = shade;
        ColorAttributes c = ShadeColor(this, shade / 100.0f);
        red = c.red;
        green = c.green;
        blue = c.blue;
    }

    /**
     * Converts a decimal number to hex
     *
     * @param dec decimal value
     * @return hexed up value
     */
    public static String convertDecimalToHex(String dec) {
        float decimal = Float.parseFloat(dec);

        // Any negative input maps to "00".
        if (decimal < 0.0f)
            return "00";

        // 0.5 gives (int)127.5 = 127, which is "7f". Values above 1 give more than two hex digits.
        String hex = Integer.toHexString((int) (decimal * 255.0f));
        if (hex.length() == 1)
            return "0" + hex;

        return hex;
    }

    /**
     * Converts hex number to decimal
     *
     * @param hex the hex string
     * @return the decimal value between 0 and 1
     */
    public static float convertHexToDecimal(String hex) {
        return Integer.parseInt(hex, 16) / 255.0f;
    }

    private static String[] themeColorNames = {
            "background1",
            "text1",
            "background2",
            "text2",
            "accent1",
            "accent2",
            "accent3",
            "accent4",
            "accent5",
            "accent6",
            "hlink",
            "folHlink"
    };

    public static String colorNameForIndex(String index) {
        // A non-numeric index, or one outside 0 to 11, throws.
        return themeColorNames[Integer.parseInt(index)];
    }

    public static int colorIndexForName(String colorName) {
        for (int i = 0; i < themeColorNames.length; i++) {
            if (colorName.equals(themeColorNames[i]))
                return i;
        }
        // An unknown name falls back to index 0, "background1". A null name throws.
        return 0;
    }

	public static ColorAttributes TintColor(ColorAttributes c, float tint) {
		// A zero tint returns the same instance rather than a copy.
		if (tint == 0) {
			return c;
		}

		HslColor hslColorTint = new HslColor(c);
		hslColorTint.tint(tint);
		return hslColorTint.toColorAttributes();
	}

	public static ColorAttributes ShadeColor(ColorAttributes c, float shade) {
		// A zero shade returns the same instance rather than a copy.
		if (shade == 0) {
			return c;
		}
		HslColor hslColorShade = new HslColor(c);
		hslColorShade.shade(shade);
		return hslColorShade.toColorAttributes();
	}

	public float getTint() {
		return this.tint;
	}

	public float getShade() {
		return this.shade;
	}
	
}
