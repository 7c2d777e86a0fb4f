package net.evsavo.document;

import java.io.Serializable;
import net.evsavo.env.DebugTrap;

/**
 * This represents the background colors/patterns. The fill color is blended with the back color.
 *
 */
public class Shading implements Serializable {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The fill color.
     */
    private ThemeColor fillColor;

    /**
     * The back color.
     */
    private ThemeColor backColor;

    /**
     * Shading percentage in hundredths of a percent (0-10000).
     */
    private int shadingPercent;

    /**
     * Shading pattern.
     */
    private int backPattern;

    /**
     * True if we contain some information and we should be saved and written out.
     */
    private boolean legit;

    /**
     * Create a new shading with default colors.
     */
    public Shading() {
        // reset(true) gives black colors, zero percent and pattern, and legit false.
        reset(true);
    }

    /**
     * Create a new shading.
     *
     * @param src Source object.
     */
    public Shading(final Shading src) {
        // The copy builds new ThemeColor objects rather than holding the source's.
        fillColor = new ThemeColor(src.fillColor);
        backColor = new ThemeColor(src.backColor);
        shadingPercent = src.shadingPercent;
        backPattern = src.backPattern;
        legit = src.legit;
    }

    /**
     * True if we contain some information and we should be saved and written out.
     *
     * @return True if we contain some information and we should be saved and written out.
     */
    public boolean isLegit() {
        return legit;
    }

    /**
     * Reset all the values back to default. Note we do NOT reset legit unless passed true.
     *
     * @param allLegit If true, legit is reset too.
     */
    public void reset(boolean allLegit) {
        fillColor = ThemeColor.createBlack();
        backColor = ThemeColor.createBlack();
        shadingPercent = 0;
        backPattern = 0;
        // With false, legit keeps its value, so a shading that was to be written stays marked
        // after its values are cleared.
        if (allLegit)
            legit = false;
    }

    /**
     * Change the value to that passed in.
     *
     * @param other The other set to copy.
     */
    public void assign(Shading other) {
        // The colors are copied into the existing objects, and legit is copied too.
        fillColor.copyFrom(other.fillColor);
        backColor.copyFrom(other.backColor);
        shadingPercent = other.shadingPercent;
        backPattern = other.backPattern;
        legit = other.legit;
    }

    /**
     * Returns true if both colors, the percentage and the pattern are the same.
     *
     * @param obj The object to compare to.
     * @return True if the object and we represent the same shading.
     */
    public boolean equals(Object obj) {
        // legit is not compared, and hashCode leaves it out as well, so the two stay consistent.
        if (!(obj instanceof Shading))
            return false;

        final Shading ci = (Shading) obj;
        if (!ci.fillColor.equals(fillColor))
            return false;
        if (!ci.backColor.equals(backColor))
            return false;
        if (ci.shadingPercent != shadingPercent)
            return false;
        if (ci.backPattern != backPattern)
            return false;
        return true;
    }

    /**
     * We override this whenever we override the equals(obj). In accord with the API, if two objects are
     * equal (via the equals() method) then invoking the hashCode() method on each of the two objects
     * must produce the same integer result.
     *
     * @return Hash code.
     */
    public int hashCode() {
        // Every field used here is also compared in equals.
        return fillColor.hashCode() ^ backColor.hashCode() ^ shadingPercent ^ backPattern;
    }

    /**
     * @return the fillColor
     */
    public ThemeColor getFillColor() {
        return fillColor;
    }

    /**
     * @param color the fillColor to set
     */
    public void setFillColor(ThemeColor color) {
        // Any setter marks the shading legit, even when it sets a default value.
        legit = true;
        DebugTrap.checkIf(color == null);
        // A null color is stored as black.
        if (color == null) {
            fillColor = ThemeColor.createBlack();
        } else {
            fillColor = new ThemeColor(color);
        }
    }

    /**
     * Set the fillColor to an automatic color.
     */
    public void setFillAuto() {
        // The automatic color is computed against a white background, in place.
        legit = true;
        fillColor.setAutoColor(true, ThemeColor.WHITE);
    }

    /**
     * @return the backColor
     */
    public ThemeColor getBackColor() {
        return backColor;
    }

    /**
     * @param color the backColor to set
     */
    public void setBackColor(ThemeColor color) {
        legit = true;
        if (color == null) {
            backColor = ThemeColor.createBlack();
            return;
        }

        backColor = new ThemeColor(color);
    }

    /**
     * Set the backColor to an automatic color.
     */
    public void setBackAuto() {
        legit = true;
        backColor.setAutoColor(true, ThemeColor.WHITE);
    }

    /**
     * Blend the two colors by the percentage of shading for final (used color).
     *
     * @return Blended color.
     */
    public ThemeColor blendColor() {
        // The back color keeps (10000 - p)/10000 of each channel and the fill adds p/10000; with
        // white back, black fill and p = 2500, red = 255 - 255*2500/10000 = 255 - 63 = 192. A
        // color whose isUseColor is false adds 0.
        int red, green, blue;
        red = green = blue = 0;
        if (backColor.isUseColor()) {
            red = backColor.getRed() - (backColor.getRed() * shadingPercent / 10000);
            green = backColor.getGreen() - (backColor.getGreen() * shadingPercent / 10000);
            blue = backColor.getBlue() - (backColor.getBlue() * shadingPercent / 10000);
        }
        if (fillColor.isUseColor()) {
            red += fillColor.getRed() - (fillColor.getRed() * (10000 - shadingPercent) / 10000);
            green += fillColor.getGreen() - (fillColor.getGreen() * (10000 - shadingPercent) / 10000);
            blue += fillColor.getBlue() - (fillColor.getBlue() * (10000 - shadingPercent) / 10000);
        }

        // Integer division rounds both shares up, so the sum can pass 255: back and fill at 255
        // with p = 5000 give 128 + 128 = 256.
        if (red > 255)
            red = 255; // Setting the value of R to FF or 255.
        if (green > 255)
            green = 255; // Setting the value of G to FF or 255.
        if (blue > 255)
            blue = 255; // Setting the value of B to FF or 255.

        return new ThemeColor(red, green, blue);
    }

    /**
     * @return the shadingPercent
     */
    public int getShadingPercent() {
        return shadingPercent;
    }

    /**
     * @param shadingPercent the shadingPercent to set
     */
    public void setShadingPercent(int shadingPercent) {
        legit = true;
        this.shadingPercent = shadingPercent;
    }

    /**
     * @return the backPattern
     */
    public int getBackPattern() {
        return backPattern;
    }

    /**
     * @param backPattern the backPattern to set
     */
    public void setBackPattern(int backPattern) {
        legit = true;
        this.backPattern = backPattern;
    }

    /**
     * Generate a string for this object.
     *
     * @return The string to print for this object.
     */
    public String toString() {
        if (fillColor.isUseColor() && backColor.isUseColor() && backPattern == 0)
            return "{Bkgnd:none}";

        // The percentage is shown in whole percent, truncated: 2550 prints as "25%".
        return ("{Bkgnd:" + fillColor + "/" + backColor + ":" + (shadingPercent / 100) + "%-" + backPattern) + "}";
    }
}
