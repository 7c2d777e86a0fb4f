package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

import net.evsavo.util.AssertException;

/**
 * A foreground or cell background color. It's in RGB (as opposed to HSL) format. Auto will be set
 * when auto colors are used.
 */
public class RgbColor implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;

    private int red;
    private int green;
    private int blue;
    private boolean isUseColor;     // true if the color is set.
    private boolean isAuto;         // used if same color as 'color=auto' (which defaults based on background).

    /**
     * Pure black.
     */
    public static final RgbColor BLACK = new RgbColor(0, 0, 0, false);

    /**
     * Pure white.
     */
    public static final RgbColor WHITE = new RgbColor(255, 255, 255, false);

    /**
     * Constructor.
     */
    public RgbColor(Color color)
    {
        this.red = color.getRed();
        this.green = color.getGreen();
        this.blue = color.getBlue();
        isUseColor = true;
        isAuto = false;
    }

    /**
     * Constructor. The color is given as hex digits (without a 0x prefix).
     */
    public RgbColor(String color)
    {
        // The string is read as hex digits, so "FF8000" gives 255, 128, 0. Text that is not a
        // number makes Color.decode throw NumberFormatException.
        Color c = Color.decode("0x" + color);
        this.red = c.getRed();
        this.green = c.getGreen();
        this.blue = c.getBlue();
        isUseColor = true;
        isAuto = false;
    }

    /**
     * Creates a new color (pure black, color not used).
     */
    public static RgbColor createBlack()
    {
        return new RgbColor(0, 0, 0, false);
    }

    /**
     * Constructor.
     *
     * @param red        The red level (0-255).
     * @param green      The green level (0-255).
     * @param blue       The blue level (0-255).
     * @param isUseColor True if the color is set.
     */
    private RgbColor(int red, int green, int blue, boolean isUseColor)
    {
        // Unlike the public component constructor, this one does not assert the 0-255 range.
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.isUseColor = isUseColor;
        isAuto = false;
    }

    /**
     * Constructor. Creates a new color (pure black, color not used).
     */
    public RgbColor()
    {
        blue = 0;
        green = 0;
        red = 0;
        isUseColor = false;
        isAuto = false;
    }

    /**
     * Constructor.
     *
     * @param red   The red level (0-255).
     * @param green The green level (0-255).
     * @param blue  The blue level (0-255).
     */
    public RgbColor(int red, int green, int blue)
    {
        // Each component must be 0 to 255, which keeps toRgbInt, compareTo and toHex within their
        // ranges.
        AssertException._assert((0 <= red) && (red <= 255));
        AssertException._assert((0 <= green) && (green <= 255));
        AssertException._assert((0 <= blue) && (blue <= 255));
        this.red = red;
        this.green = green;
        this.blue = blue;
        isUseColor = true;
        isAuto = false;
    }

    /**
     * Constructor - deep copy.
     *
     * @param copy The RgbColor to clone from
     */
    public RgbColor(RgbColor copy)
    {
        copyFrom(copy);
    }

    /**
     * Assignment operator - deep copy.
     *
     * @param copy The RgbColor to clone from
     */
    public void copyFrom(RgbColor copy)
    {
        red = copy.red;
        green = copy.green;
        blue = copy.blue;
        isUseColor = copy.isUseColor;
        isAuto = copy.isAuto;
    }

    /**
     * Compares two objects for equality. Returns a boolean indicating
     * whether this object is equivalent to the specified object.  This method
     * is used when a Set, List or Map is used.
     *
     * @see #hashCode()
     * @see java.util.Hashtable
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof RgbColor))
            return false;
        RgbColor that = (RgbColor) o;

        // Two auto colors are equal whatever their components. An auto color never equals a
        // non-auto one, and isUseColor is ignored.
        if (this.isAuto)
            return that.isAuto;
        else if (that.isAuto)
            return false;
        else
            return (this.red == that.red) &&
                    (this.green == that.green) &&
                    (this.blue == that.blue);
    }

    /**
     * Compares two objects for relative equality (does not consider auto-color). Returns a boolean indicating
     * whether this object is equivalent to the specified object.
     *
     * @see #hashCode()
     * @see java.util.Hashtable
     */
    public boolean matchesRgb(Object o)
    {
        if (!(o instanceof RgbColor))
            return false;
        RgbColor that = (RgbColor) o;

        // Compares only the components, ignoring both the auto flag and isUseColor.
        return (this.red == that.red) &&
                (this.green == that.green) &&
                (this.blue == that.blue);
    }

    /**
     * Returns a hash code value for the object. This method is
     * supported for the benefit of hashtables such as those provided by
     * java.util.Hashtable.
     *
     * @return a hash code value for this object.
     * @see java.lang.Object#equals(java.lang.Object)
     * @see java.util.Hashtable
     */
    public int hashCode()
    {
        return isAuto ? -1 : toRgbInt();
    }

    /**
     * Determines if the auto was used for the background color (vs an explicit background color getting set).
     *
     * @return True if the auto was set.
     */
    public boolean isAuto()
    {
        return isAuto;
    }

    /**
     * Sets the auto background color.
     *
     * @param isAuto True if auto.
     * @param color  The actual rgb values.
     */
    public void setAutoColor(boolean isAuto, RgbColor color)
    {
        this.isAuto = isAuto;

        // The color becomes in use even when isAuto is false, and the components are taken from
        // color, which must be non-null.
        isUseColor = true;
        this.red = color.red;
        this.green = color.green;
        this.blue = color.blue;
    }

    public int toRgbInt()
    {
        // Packs the components into 24 bits. For example, 255, 128, 0 gives 0xFF8000, which is
        // 16744448.
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Sets the red level of this color.
     *
     * @param red The red level of this color.
     */
    public void setRed(int red)
    {
        AssertException._assert((0 <= red) && (red <= 255));
        this.red = red;
    }

    /**
     * Gets the red level of this color.
     *
     * @return The red level of this color.
     */
    public int getRed()
    {
        return this.red;
    }

    /**
     * Sets the green level of this color.
     *
     * @param green The green level of this color.
     */
    public void setGreen(int green)
    {
        AssertException._assert((0 <= green) && (green <= 255));
        this.green = green;
    }

    /**
     * Gets the green level of this color.
     *
     * @return The green level of this color.
     */
    public int getGreen()
    {
        return this.green;
    }

    /**
     * Sets the blue level of this color.
     *
     * @param blue The blue level of this color.
     */
    public void setBlue(int blue)
    {
        AssertException._assert((0 <= blue) && (blue <= 255));
        this.blue = blue;
    }

    /**
     * Gets the blue level of this color.
     *
     * @return The blue level of this color.
     */
    public int getBlue()
    {
        return this.blue;
    }

    /**
     * Determines if the color is set in the document.
     *
     * @return True if the color it set.
     */
    public boolean isUseColor()
    {
        return isUseColor;
    }

    /**
     * Returns a string representation of this object; useful for testing and
     * debugging.
     *
     * @return a string representation of this object.
     */
    public String toString()
    {
        final String SETVALUE = "USE";
        return "RGB(" + (this.isAuto ? "auto" : red + "," + green + "," + blue) + ")" +
            (isUseColor ? ":" + SETVALUE : "");
    }

    /**
     * Allows colors to be sorted by their value.
     *
     * @param o The value being compared.
     * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     */
    public int compareTo(Object o)
    {
        // Orders by packed value. With components in 0-255 both values are at most 0xFFFFFF, so
        // the subtraction cannot overflow.
        return toRgbInt() - ((RgbColor) o).toRgbInt();
    }

    /**
     * The red, green and blue components as 2 hex digits each side by side (2 digits for red, etc.).
     * Auto colors are not taken into account.
     *
     * @return The red, green and blue components as 6 hex digits side-by-side (2 digits for red, etc.).
     */
    public String toHex()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toHexString(this.red));
        // Each component is padded with a leading zero at its own offset. For example, 10, 0, 255
        // gives "0a00ff", in lowercase.
        while (sb.length() < 2)
            sb.insert(0, "0");
        sb.append(Integer.toHexString(this.green));
        while (sb.length() < 4)
            sb.insert(2, "0");
        sb.append(Integer.toHexString(this.blue));
        while (sb.length() < 6)
            sb.insert(4, "0");

        return sb.toString();
    }

    /**
     * Given the background, re-set the auto color to be on (white) or off (black).
     *
     * @param background The background color.
     */
    public void setAutoContrast(RgbColor background)
    {
        // Only auto colors are adjusted, and a null background leaves the color as it is.
        // isUseColor is not changed.
        if ((!this.isAuto) || (background == null))
            return;
        // Weighted grey of the background, compared against 63.75. Background 0, 0, 128 gives
        // 14.08, which selects white. Background 128, 128, 128 gives 128, which selects black.
        float rgbGrey = (.3f * background.red) + (.59f * background.green) + (.11f * background.blue);
        if (rgbGrey < 255f / 4)
        {
            this.red = 255;
            this.green = 255;
            this.blue = 255;
        }
        else
        {
            this.red = 0;
            this.green = 0;
            this.blue = 0;
        }
    }
}
