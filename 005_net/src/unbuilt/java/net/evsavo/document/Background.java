/*
 * Background made of a pattern colour, a background colour, a string value, a shading amount and a
 * pattern kind, with a set flag marking explicit changes. assign merges another Background under a
 * mode, reset returns to the unset state, and getAsSolidColor blends the two colours by the
 * shading into one RGB colour. backPattern NONE marks an absent background.
 */
package net.evsavo.document;

public class Background extends Property
{
    /**
     * Pattern kinds for backPattern; NONE (-1) is what isNull tests.
     */
    public static final int NONE = -1;
    public static final int SOLID = 0;
    public static final int HORZ = 1;
    public static final int VERT = 2;
    public static final int FWD_DIAG = 3;
    public static final int BACK_DIAG = 4;
    public static final int CROSS = 5;
    public static final int DIAG_CROSS = 6;
    public static final int DK_HORZ = 7;
    public static final int DK_VERT = 8;
    public static final int DK_FWD_DIAG = 9;
    public static final int DK_BACK_DIAG = 10;
    public static final int DK_CROSS = 11;
    public static final int DK_DIAG_CROSS = 12;
    public static final int DK_TRELLIS = 13;
    public static final int TRELLIS = 14;

    private ColorProperty colorPattern;
    private ColorProperty colorBackground;
    private StringProperty val;
    /**
     * Scaled so 10000 is full shading, as the divisions in getAsSolidColor show; 0 gives the pure
     * background colour.
     */
    private int shadingPercent;
    private int backPattern;

    /**
     * Marks explicit changes to the scalar fields; isSet also reports true when any sub-property
     * is set.
     */
    private boolean set;

    public Background()
    {
        colorPattern = new ColorProperty(RgbProperty.BLACK);
        colorBackground = new ColorProperty(RgbProperty.BLACK);
        val = new StringProperty();
        backPattern = NONE;
    }

    public Background(Background bckgrnd)
    {
        // New property objects are built from the source's, so the copy and the source share none
        // of them.
        colorPattern = new ColorProperty(bckgrnd.colorPattern);
        colorBackground = new ColorProperty(bckgrnd.colorBackground);
        val = new StringProperty(bckgrnd.val);
        shadingPercent = bckgrnd.shadingPercent;
        backPattern = bckgrnd.backPattern;
        set = bckgrnd.set;
    }

    public boolean isSet()
    {
        return set || colorPattern.isSet() || colorBackground.isSet() || val.isSet();
    }

    public boolean isNull()
    {
        return backPattern == NONE;
    }

    public void reset()
    {
        colorPattern.reset();
        colorBackground.reset();
        val.reset();
        shadingPercent = 0;
        backPattern = NONE;
        set = false;
    }

    public void assign(Background data, int mode)
    {
        // When calcAssignMode rejects the merge nothing changes, not even the sub-properties or
        // set.
        if (!calcAssignMode(set, data.set, mode))
            return;

        // same is fixed before any field is copied; when the mode does not call for equality it is
        // taken as true.
        boolean same = true;
        if (!useEqual(mode))
            same = true;
        else
            same = equals(data);

        boolean store = false;

        // Sub-properties merge under the same mode even when bit 0x400 blocks the scalar copy
        // below.
        colorPattern.assign(data.colorPattern, mode);
        colorBackground.assign(data.colorBackground, mode);
        val.assign(data.val, mode);

        // Bit 0x400 of mode keeps the current shading and pattern; only when it is clear are they
        // copied and store passed as true to calcSet.
        if ((mode & 0x400) == 0)
        {
            shadingPercent = data.shadingPercent;
            backPattern = data.backPattern;
            store = true;
        }

        set = calcSet(same, set, data.set, store, mode);
    }

    public ColorProperty getColorPattern()
    {
        return colorPattern;
    }

    public ColorProperty getColorBackground()
    {
        return colorBackground;
    }

    public void calculateColor(Theme theme)
    {
        colorPattern.calculateColor(theme);
        colorBackground.calculateColor(theme);
    }

    /**
     * Mixes background and pattern by shading s out of 10000: each channel is bg - bg*s/10000 plus
     * pat - pat*(10000-s)/10000, truncated at each division. Example bg (200,100,0), pattern
     * (0,0,255), s=2500: red 200-50=150, green 100-25=75, blue 0+255-191=64, giving (150,75,64).
     * Only the upper bound 255 is applied.
     */
    public RgbColor getAsSolidColor()
    {
        int red = colorBackground.getRed();
        red -= red * shadingPercent / 10000;
        int green = colorBackground.getGreen();
        green -= green * shadingPercent / 10000;
        int blue = colorBackground.getBlue();
        blue -= blue * shadingPercent / 10000;

        red += colorPattern.getRed() - (colorPattern.getRed() * (10000 - shadingPercent) / 10000);
        green += colorPattern.getGreen() - (colorPattern.getGreen() * (10000 - shadingPercent) / 10000);
        blue += colorPattern.getBlue() - (colorPattern.getBlue() * (10000 - shadingPercent) / 10000);

        return new RgbColor(Math.min(255, red), Math.min(255, green), Math.min(255, blue));
    }

    public StringProperty getVal()
    {
        return val;
    }

    public int getShadingPercent()
    {
        return shadingPercent;
    }

    /**
     * Marks the background set and, if it was NONE, turns it into pattern 0 (SOLID) so isNull
     * becomes false.
     */
    public void setShadingPercent(int shadingPercent)
    {
        set = true;
        this.shadingPercent = shadingPercent;
        if (backPattern == NONE)
            backPattern = 0;
    }

    public int getBackPattern()
    {
        return backPattern;
    }

    public void setBackPattern(int backPattern)
    {
        set = true;
        this.backPattern = backPattern;
    }

    /**
     * Changes the pattern without marking set, so isSet is unaffected.
     */
    public void setBackPatternNoDirty(int backPattern)
    {
        this.backPattern = backPattern;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Background other = (Background) o;

        // set takes part in equality, so equal values with different set flags differ; hashCode
        // uses the same six fields.
        if (backPattern != other.backPattern)
            return false;
        if (set != other.set)
            return false;
        if (shadingPercent != other.shadingPercent)
            return false;
        if (!colorBackground.equals(other.colorBackground))
            return false;
        if (!colorPattern.equals(other.colorPattern))
            return false;
        if (!val.equals(other.val))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = colorPattern.hashCode();
        result = 31 * result + colorBackground.hashCode();
        result = 31 * result + val.hashCode();
        result = 31 * result + shadingPercent;
        result = 31 * result + backPattern;
        result = 31 * result + (set ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "Background{" +
                "colorPattern=" + colorPattern +
                ", colorBackground=" + colorBackground +
                ", val=" + val +
                ", shadingPercent=" + shadingPercent +
                ", backPattern=" + backPattern +
                ", set=" + set +
                '}';
    }
}
