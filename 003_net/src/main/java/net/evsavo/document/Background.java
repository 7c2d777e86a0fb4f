package net.evsavo.document;

/**
 * <p>A background object.</p>
 */

public class Background extends Property
{
    /**
     * Back color.
     */
    private ColorProperty colorBackground;
    /**
     * Fore color
     */
    private ColorProperty colorPattern;
    /**
     * Name of the pattern or shading.
     */
    private StringProperty val;
    /**
     * Background Percentage
     */
    private int shadingPercent;
    /**
     * Type of background pattern (one of the pattern values below).
     */
    private int backPattern;
    /**
     * Picture index used (null = none)
     */
    private Integer picInd;
    /**
     * True if any value has been set.
     */
    private boolean set;

    /**
     * Pattern values.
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

    /**
     * Constructor.
     */
    public Background()
    {
        // Both colors start black and the pattern NONE, so isNull() is true until a pattern or
        // shading is set.
        colorPattern = new ColorProperty(RgbProperty.BLACK);
        colorBackground = new ColorProperty(RgbProperty.BLACK);
        val = new StringProperty();
        backPattern = NONE;
    }

    /**
     * Copy constructor.
     * @param that Item to copy values from.
     */
    public Background(Background that)
    {
        colorPattern = new ColorProperty(that.colorPattern);
        colorBackground = new ColorProperty(that.colorBackground);
        val = new StringProperty(that.val);
        this.shadingPercent = that.shadingPercent;
        this.backPattern = that.backPattern;
        // Integer is immutable, so sharing the reference is enough.
        this.picInd = that.picInd;
        this.set = that.set;
    }

    public boolean isSet()
    {
        // True if this object's own flag or any sub-property has been set.
        return (set || colorPattern.isSet() || colorBackground.isSet() || val.isSet());
    }

    public boolean isNull()
    {
        return (backPattern == NONE);
    }

    /**
     * picInd is not cleared here.
     */
    public void reset()
    {
        colorPattern.reset();
        colorBackground.reset();
        val.reset();
        shadingPercent = 0;
        backPattern = NONE;
        set = false;
    }

    public void assign(final Background that, int flags)
    {
        if (!calcAssignMode(set, that.set, flags))
            return; // no changes

        // Computed before any field is copied, so equals compares the values as they were.
        boolean chg = !(useEqual(flags)) || equals(that);

        boolean fnc = false;
        colorPattern.assign(that.colorPattern, flags);
        colorBackground.assign(that.colorBackground, flags);
        val.assign(that.val, flags);
        // With bit COPY_NONE set in flags only the sub-properties are assigned; shading and pattern
        // keep their values and fnc stays false.
        if ((flags & COPY_NONE) == 0)
        {
            fnc = true;
            this.shadingPercent = that.shadingPercent;
            this.backPattern = that.backPattern;
        }
        picInd = that.picInd; // whether dirty or not, we need to preserve this
        set = calcSet(chg, set, that.set, fnc, flags);
    }

    /**
     * Get the pattern color.
     * @return The pattern color.
     */
    public ColorProperty getColorPattern()
    {
        return colorPattern;
    }

    /**
     * Get the background color.
     * @return The background color.
     */
    public ColorProperty getColorBackground()
    {
        return colorBackground;
    }

    /**
     * Calculate the colors based on the theme.
     * @param theme The theme the colors are based on.
     */
    public void calculateColor(Theme theme)
    {
        colorPattern.calculateColor(theme);
        colorBackground.calculateColor(theme);
    }

    /**
     * Gets this background as a solid color.
     * @return The background as a solid color.
     */
    public RgbColor getAsSolidColor()
    {
        // shadingPercent is in hundredths of a percent, 10000 being fully the pattern color. The
        // back color keeps (10000 - shading)/10000 and the pattern color adds shading/10000, each
        // truncated separately. Example: back 255 and pattern 255 at 2500 give 192 + 64 = 256,
        // hence the cap at 255.
        int lBack = colorBackground.getRed() - (colorBackground.getRed() * shadingPercent / 10000) +
                (colorPattern.getRed() - (colorPattern.getRed() * (10000 - shadingPercent)/ 10000));
        int lGreen = colorBackground.getGreen() - (colorBackground.getGreen() * shadingPercent / 10000) +
                (colorPattern.getGreen() - (colorPattern.getGreen() * (10000 - shadingPercent)/ 10000));
        int lBlue = colorBackground.getBlue() - (colorBackground.getBlue() * shadingPercent / 10000) +
                (colorPattern.getBlue() - (colorPattern.getBlue() * (10000 - shadingPercent)/ 10000));
        return new RgbColor(Math.min(255, lBack), Math.min(255, lGreen), Math.min(255, lBlue));
    }

    public StringProperty getVal()
    {
        return val;
    }

    public int getShadingPercent()
    {
        return shadingPercent;
    }

    public void setShadingPercent(int shadingPercent)
    {
        this.set = true;
        this.shadingPercent = shadingPercent;
        // Shading alone implies a solid fill, so isNull() turns false.
        if (backPattern == NONE)
            backPattern = SOLID;
    }

    public int getBackPattern()
    {
        return backPattern;
    }

    public void setBackPattern(int backPattern)
    {
        this.set = true;
        this.backPattern = backPattern;
    }

    /**
     * Sets the back pattern without marking it set. Used for temporary changes.
     * @param backPattern the back pattern.
     */
    public void setBackPatternNoDirty(int backPattern)
    {
        this.backPattern = backPattern;
    }

    public Integer getPicInd()
    {
        return picInd;
    }

    public void setPicInd(int picInd)
    {
        // Does not mark the background set.
        this.picInd = new Integer(picInd);
    }

    /**
     * Converts the shading and pattern type in this object to a name that can be written out directly.
    */
    public void setValFromType()
    {
        switch(backPattern)
        {
        case HORZ:
            val.setValue("thinHorzStripe");
            break;
        case VERT:
            val.setValue("thinVertStripe");
            break;
        case FWD_DIAG:
            val.setValue("thinReverseDiagStripe");
            break;
        case BACK_DIAG:
            val.setValue("thinDiagStripe");
            break;
        case CROSS:
            val.setValue("thinHorzCross");
            break;
        case DIAG_CROSS:
            val.setValue("thinDiagCross");
            break;
        case DK_HORZ:
            val.setValue("horzStripe");
            break;
        case DK_VERT:
            val.setValue("vertStripe");
            break;
        case DK_FWD_DIAG:
            val.setValue("reverseDiagStripe");
            break;
        case DK_BACK_DIAG:
            val.setValue("diagStripe");
            break;
        case DK_CROSS:
            val.setValue("horzCross");
            break;
        case DK_DIAG_CROSS:
            val.setValue("diagCross");
            break;

        // NONE and SOLID land here and are named by shading alone: 0 is clear, 10000 solid and
        // 2500 gives pct25. The division truncates, so 1250 gives pct12.
        default:
            if (getShadingPercent() == 0)
                val.setValue("clear");
            else
            if (getShadingPercent() == 10000)
                val.setValue("solid");
            else
                val.setValue("pct" + Integer.toString(getShadingPercent()/100));
            break;
        }
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        // picInd is not compared, so backgrounds differing only in picture are equal; hashCode
        // leaves it out as well to stay consistent.
        if (o == null || getClass() != o.getClass()) return false;

        Background that = (Background) o;

        if (backPattern != that.backPattern) return false;
        if (set != that.set) return false;
        if (shadingPercent != that.shadingPercent) return false;
        if (!colorBackground.equals(that.colorBackground)) return false;
        if (!colorPattern.equals(that.colorPattern)) return false;
        if (!val.equals(that.val)) return false;

        return true;
    }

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
