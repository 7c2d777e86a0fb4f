package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

import net.evsavo.document.model.ColorHolder;
import net.evsavo.env.Diagnostics;

/**
 * Represents a solid color.
 */
public final class RgbProperty implements Serializable {
    /**
     * Static fields initialize in textual order. The two maps must stay above BLACK, WHITE, AUTO
     * and HIDDEN, or those constants would be built with a null map.
     */
    public static final ColorMap wordHighlightColorMap = new WordHighlightColorMap();
    private static final ColorMap defaultColorMap = new RgbPropertyColorMap();
    //  Common colors

    public static final RgbProperty BLACK = new RgbProperty(0, 0, 0);
    public static final RgbProperty WHITE = new RgbProperty(255, 255, 255);
    public static final RgbProperty AUTO = new RgbProperty("auto");
    public static final RgbProperty HIDDEN = new RgbProperty("hidden");
    private final RgbColor color;
    private final boolean auto;  ///< Use default black/white color.
    private final boolean hidden;  ///< Set color to white when outputting.
    private final ColorMap colorMap;

    /**
     * Create a 24 bit color (black).
     */
    public RgbProperty() {
        colorMap = defaultColorMap;
        color = new RgbColor();
        hidden = auto = false;
    }

    /**
     * Create a 24 bit color.
     */
    public RgbProperty(RgbColor v) {
        colorMap = defaultColorMap;
        color = v;
        hidden = auto = false;
    }

    /**
     * Create a 24 bit color from a java.awt.Color.
     */
    public RgbProperty(Color v) {
        colorMap = defaultColorMap;
        color = new RgbColor(v);
        hidden = auto = false;
    }

    /**
     * Create a 24 bit color from RGB.
     */
    public RgbProperty(int r, int g, int b) {
        this(r, g, b, defaultColorMap);
    }

    /**
     * Create a 24 bit color from RGB.
     */
    public RgbProperty(int r, int g, int b, ColorMap colorMap) {
        this.colorMap = colorMap;
        color = new RgbColor(r, g, b);
        hidden = auto = false;
    }

    /**
     * Sharing the color instance is fine because RgbColor is immutable.
     */
    public RgbProperty(RgbProperty rgbProperty) {
        colorMap = rgbProperty.colorMap;
        color = rgbProperty.color;
        auto = rgbProperty.auto;
        hidden = rgbProperty.hidden;
    }

    /**
     * Create a 24 bit color from its HTML/CSS form.
     *
     * @param v "black" or "#808080" or "0x808080"
     */
    public RgbProperty(String v) {
        this(v, defaultColorMap);
    }

    /**
     * Create a 24 bit color from its HTML/CSS form.
     *
     * @param v          "black" or "#808080" or "0x808080"
     * @param colorMap   map used to look up color names
     */
    public RgbProperty(String v, ColorMap colorMap) {
        this.colorMap = colorMap;
        // The match is exact and case-sensitive. An auto color still holds black so that the
        // getters return usable values.
        if (v.equals("auto")) {
            auto = true;
            hidden = false;
            color = new RgbColor(RgbColor.BLACK);
            return;
        }
        // "hidden" and "none" both give a hidden color that holds white.
        if (v.equals("hidden") || v.equals("none")) {
            hidden = true;
            auto = false;
            color = RgbColor.WHITE;
            return;
        }
        hidden = auto = false;

        // A leading '#' skips the name lookup below, so the rest is always read as hex.
        boolean foundValue = v.startsWith("#");
        if (foundValue)
            v = v.substring(1);

        // drop any "[...]" suffix
        int ii = v.indexOf('[');
        if (ii != -1)
            v = v.substring(0, ii);
        // A name found in the map wins over reading the text as hex.
        if (!foundValue && colorMap.containsName(v)) {
            color = colorMap.getColor(v);
            return;
        }

        // assume the value is an integer hex string
        if (v.startsWith("0x")) v = v.substring(2);
        // Text that is not hex throws NumberFormatException. Only the low 24 bits are kept.
        // Example: "0x808080" gives 128,128,128.
        int rgb = Integer.parseInt(v, 16);
        color = new RgbColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, (rgb) & 0xFF);
    }

    /**
     * Returns the color as as single 24 bit integer in the form 0xRR_GG_BB.
     */
    public int getRgb() {
        return color.getColor();
    }

    /**
     * Given the color which is intended to be laid under this color (the background color in the case of text or so)
     * it returns a readable color. Usually used in cases with auto colors, and takes into account auto colors of
     * RgbProperty (white or black) and colors of RgbColor.
     */
    public RgbColor resolveColor(RgbColor parentColor) {
        // Only auto colors depend on the parent. With no parent, auto resolves to black.
        if (!auto) return color;

        if (parentColor == null) return RgbColor.BLACK;

        //if dark, return white. If light return dark
        HSLColor hslColor = new HSLColor(parentColor);
        // The cutoff falls as saturation rises. With saturation 0, a lightness up to 0.60 picks
        // white; with saturation 1 the cutoff is 0.25.
        boolean useLight = hslColor.lightness <= (0.60 - (hslColor.saturation * 0.35));
        return useLight ? RgbColor.WHITE : RgbColor.BLACK;
    }

    /**
     * Create a java.awt.Color from the color.
     */
    public Color getJavaColor() {
        return new Color(getRed(), getGreen(), getBlue());
    }

    /**
     * Returns the HTML/CSS name.
     */
    public String getKeyword() {
        // Hidden gives "none" here, while getValue gives "hidden" for the same state.
        if (auto) return "auto";
        if (hidden) return "none";

        // resolve color against known indexed colors
        String ret = colorMap.nameOf(color);
        if (ret != null)
            return ret;

        // A color with no name in the map falls back to "none".
        Diagnostics.trap();
        return "none";
    }


    /**
     * Red (0-255) of the color.
     */
    public int getRed() {
        return color.getRed();
    }

    /**
     * Green (0-255) of the color.
     */
    public int getGreen() {
        return color.getGreen();
    }

    /**
     * Blue (0-255) of the color.
     */
    public int getBlue() {
        return color.getBlue();
    }

    /**
     * True if this color is "auto".
     */
    public boolean isAuto() {
        return auto;
    }

    /**
     * True if this color is "hidden" or "none".
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * True if this color is "hidden" or "none".
     */
    public boolean isNone() {
        return hidden;
    }

    /**
     * Get the 6 digit uppercase hex form of the value, or "auto" / "hidden".
     */
    public String getValue() {
        if (auto) return "auto";
        if (hidden) return "hidden";

        return color.getValue();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RgbProperty that = (RgbProperty) o;

        if (!color.equals(that.color)) return false;
        if (auto != that.auto) return false;
        if (hidden != that.hidden) return false;
        // The maps are compared by identity, so the same color built with two different maps is
        // not equal.
        if (colorMap != that.colorMap) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = color.hashCode();
        // The flags use bits 24 and 25, above the 24 color bits. Equal objects share color, flags
        // and the same map instance, so they hash alike.
        result |= (hidden ? 1<<24 : 0) | (auto ? (1<<25) : 0);
        result |= colorMap.hashCode();
        return result;
    }

    @Override
    public String toString() {
      return this.color == null ? null : new StringBuilder().append("0x").append(Integer.toHexString(getRgb())).toString();
    }

    /**
     * The holder's visible field feeds auto and its fixed field feeds hidden. Missing fields give
     * the default map, black, and both flags false.
     */
    public RgbProperty(ColorHolder wrapper) {
        if (wrapper.colorMap != null) {
            this.colorMap = wrapper.colorMap;
        } else {
            this.colorMap = defaultColorMap;
        }
        if (wrapper.rgbColor != null) {
            this.color = wrapper.rgbColor;
        } else {
            this.color = new RgbColor();
        }
        if (wrapper.visible != null) {
            this.auto = wrapper.visible;
        } else {
            this.auto = false;
        }
        if (wrapper.fixed != null) {
            this.hidden = wrapper.fixed;
        } else {
            this.hidden = false;
        }
    }

}
