package net.evsavo.document;

/**
 * <p>Definition of a border of tag.</p>
 */

public class Border extends Property
{
    /** Border colors */
    private ColorProperty color;

    /** True if a frame should be drawn. */
    private boolean frame;

    /** True if shadow should be drawn. */
    private boolean shadow;
    /** Distance from the border to the text. */
    private int space;
    /** Border width. */
    private int width;

    /** Type of border (one of the border type values below) */
    private int type;
    /** Name of the border type. */
    private StringProperty val;
    /** True if anything set in here. */
    private boolean set;
    /** True once a width has been given (HTML and paragraph borders). */
    private boolean legit;

    /** Border type values. */
    public static final int NONE = 0;
    public static final int SINGLE = 1;
    public static final int THICK = 2;
    public static final int DOUBLE = 4;
    public static final int THIN = 5;
    public static final int INSET = 6;
    public static final int OUTSET = 7;
    public static final int TRIPLE = 8;
    public static final int DOT = 9;
    public static final int SMALL_DASH = 10;
    public static final int DASH = 11;
    public static final int NIL = 12;

    /** Border type names. */
    private static final String[] TYPE_NAMES =
    {
    "NONE", "SINGLE", "THICK", 
    "", "DOUBLE", "THIN",
    "INSET", "OUTSET", "TRIPLE",
    "LEADER_DOT", "SMALL_DASH", "DASH",
    "NIL"
    };


    /**
     * Constructor.
     */
    public Border()
    {
        // The sub-properties must exist before reset(), which resets them and sets the defaults of
        // width 1 and type NIL.
        color = new ColorProperty(RgbProperty.BLACK);
        val = new StringProperty();
        reset();
    }

    public Border(int type, int width, ColorProperty color)
    {
        this();
        setType(type);
        setWidth(width);
        this.color = new ColorProperty(color);
    }

    /**
     * Copy constructor.
     * @param that Item to copy values from.
     */
    public Border(Border that)
    {
        color = new ColorProperty(that.color);
        val = new StringProperty(that.val);
        frame = that.frame;
        shadow = that.shadow;
        this.space = that.space;
        this.width = that.width;
        this.type = that.type;
        this.set = that.set;
        this.legit = that.legit;
    }

    public void reset()
    {
        color.reset();
        val.reset();
        shadow = false;
        frame = false;
        space = 0;
        width = 1;
        type = NIL;
        set = false;
    }

    public void assign(final Border that, int flags)
    {
        if (!calcAssignMode(set, that.set, flags))
            return; // no changes

        // Computed before any field is copied, so equals compares the values as they were.
        boolean chg = !(useEqual(flags)) || equals(that);

        boolean fnc = false;
        color.assign(that.color, flags);
        val.assign(that.val, flags);
        // With bit 0x400 set in flags only color and val are assigned; the other fields keep their
        // values and fnc stays false.
        if ((flags & 0x400) == 0)
        {
            fnc = true;
            this.frame = that.frame;
            this.shadow = that.shadow;
            this.space = that.space;
            this.width = that.width;
            this.type = that.type;
            this.legit = that.legit;
        }
        set = calcSet(chg, this.set, that.set, fnc, flags);
    }

    public boolean isSet()
    {
        // Unlike Background, val is not consulted.
        return set || color.isSet();
    }

    public void setLegit() { this.legit = true; }
    public boolean isLegit() { return this.legit; }
    /**
     * This test depends on legit, not on set.
     */
    public boolean isNotNull() { return (this.legit && this.type != NONE); }

    /**
     * Returns true if this border has a value of none or nil.
     * @return True if this border is not present.
     */
    public boolean isNil()
    {
        return (type == NIL) || (type == NONE);
    }

    public void setType(int type)
    {
        this.type = type;
        this.set = true;
    }

    /**
     * Sets the type without marking it set. Used for temporary changes.
     * @param type The type.
     */
    public void setTypeNoDirty(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public StringProperty getVal()
    {
        return val;
    }

    /**
     * Gets the border width.
     * @return The border width.
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Gets the border width, taking into account the border type (ie, if type==DOUBLE, return width*3).
     * @return The resulting border width (0 if there is no border).
     */
    public int getTrueWidth()
    {
        // Example: width 4 gives 12 for DOUBLE and 20 for TRIPLE.
        switch (type)
        {
        case DOUBLE:
            return width * 3;
        case NIL:
        case NONE:
            return 0;
        case TRIPLE:
            return width * 5;
        default:
            return width;
        }
    }

    public void setWidth(int width)
    {
        this.width = width;
        this.set = true;
    }

    /**
     * Leaves set unchanged, for temporary changes like setTypeNoDirty.
     */
    public void setWidthNoDirty(int width)
    {
        this.width = width;
    }

    public boolean isFrame()
    {
        return frame;
    }

    public void setFrame(boolean frame)
    {
        this.frame = frame;
        this.set = true;
    }

    public boolean isShadow()
    {
        return shadow;
    }

    public void setShadow(boolean shadow)
    {
        this.shadow = shadow;
        this.set = true;
    }

    public int getSpace()
    {
        return space;
    }

    public void setSpace(int space)
    {
        this.space = space;
        this.set = true;
    }

    public ColorProperty getColor()
    {
        return color;
    }

    /**
     * Converts the border to a new type for conditional formatting, adjusting the width of THICK and THIN borders.
     * @param newType Conditional type.
     */
    public void setConditional(int newType)
    {
        // A THICK border holds double its base width and a THIN one half, so the old type's
        // scaling is undone before the new one's is applied. Integer division drops a unit on odd
        // widths: THICK 5 goes back to 2.
        switch (type)
        {
        case THICK:
            width /= 2;  // set back to original width
            break;

        case THIN:
            width *= 2;
            break;
        }

        // setType marks the border set.
        setType(newType);
        setValFromType();

        switch (type)
        {
        case THICK:
            width *= 2;
            break;
        case THIN:
            width /= 2;
            break;
        }
    }

    /**
     * Converts the type in this object to a name that can be written out directly.
     */
    public void setValFromType()
    {
        switch (type)
        {
        case DASH:
            val.setValue("dashed");
            break;
        case DOUBLE:
            val.setValue("double");
            break;
        case DOT:
            val.setValue("dotted");
            break;
        case INSET:
            val.setValue("inset");
            break;
        case NIL:
            val.setValue("nil");
            break;
        case NONE:
            val.setValue("none");
            break;
        case OUTSET:
            val.setValue("outset");
            break;
        case SINGLE:
            val.setValue("single");
            break;
        case SMALL_DASH:
            val.setValue("dash-small-gap");
            break;
        case THICK:
            val.setValue("thick");
            break;
        // THIN is written with the same name as SINGLE; only its halved width tells them apart.
        case THIN:
            val.setValue("single");
            break;
        case TRIPLE:
            val.setValue("triple");
            break;
        default:
            break;
        }
    }

    public void calculateColor(Theme theme)
    {
        color.calculateColor(theme);
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Border that = (Border) o;

        if (frame != that.frame) return false;
        if (set != that.set) return false;
        if (shadow != that.shadow) return false;
        if (space != that.space) return false;
        if (type != that.type) return false;
        if (width != that.width) return false;
        if (!color.equals(that.color)) return false;
        if (!val.equals(that.val)) return false;

        return true;
    }

    public int hashCode()
    {
        // Packs the flags, type, width and space into bit ranges. Values too large for their range
        // overlap, which only causes collisions; the fields match those in equals.
        return ((frame ? 1 : 0) | (shadow ? 1 << 1 : 0) | (set ? 1 << 2 : 0) | type << 3 | width << 8 | space << 16) ^
                color.hashCode() ^ val.hashCode();
    }

    public String toString()
    {
      // type indexes TYPE_NAMES directly.
      return TYPE_NAMES[type] + ":" + width + ":" + space;
    }
}
