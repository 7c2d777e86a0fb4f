package net.evsavo.document;

/**
* This define a border around an element. It includes both the border line and the space between the
* element and the border line.

*/
public class Border extends Property {
    /**
     * Type codes index TYPE_NAMES directly; 3 has no constant and maps to an empty name there, so
     * any new code must keep the array in step.
     */
    public final static int NONE = 0;
    public final static int SINGLE = 1;
    public final static int THICK = 2;
    public final static int DOUBLE = 4;
    public final static int THIN = 5;
    public final static int INSET = 6;
    public final static int OUTSET = 7;
    public final static int TRIPLE = 8;
    public final static int DOT = 9;
    public final static int SMALL_DASH = 10;
    public final static int DASH = 11;
    public final static int NIL = 12;

    private ColorProperty color;
    private boolean frame;
    private boolean shadow;
    private int space;
    private int width;
    private int type;
    private StringProperty val;
    private boolean set;

/**
* Construct an empty border. Every field set to its default.
*/
public Border()
{
    // Color and val must exist before reset() runs, because reset() calls reset on both.
    color = new ColorProperty(RgbProperty.BLACK);
    val = new StringProperty();
    // After reset the border is NIL with width 1, so isNil() is true and getTrueWidth() returns 0.
    reset();
}

/**
* Copy Constructor - Construct a border from another border.
*/
public Border(Border bdr)
{
    color = new ColorProperty(bdr.color);
    val = new StringProperty(bdr.val);
    frame = bdr.frame; shadow = bdr.shadow; space = bdr.space; width = bdr.width; type = bdr.type; set = bdr.set;
}

/**
* Reset the value to not set.
*/
public void reset()
{
    color.reset(); val.reset(); shadow = false; frame = false;
    space = 0; width = 1; type = NIL; set = false;
}

/**
* Copy "bdr" to the current border based on the merge requirements of "mode".
*/
public void assign(Border bdr, int mode)
{
    // When the mode rules reject the merge, nothing changes, not even the set flag.
    if (!Property.calcAssignMode(set, bdr.set, mode)) return;
    // Taken before any field is overwritten, so it compares the old state; it is forced true when
    // the mode does not ask for equality checks.
    boolean isEq = !Property.useEqual(mode) || equals(bdr);

    boolean dirty = false;
    // Color and val are merged under the same mode even when bit 0x400 blocks the scalar fields
    // below.
    color.assign(bdr.color, mode);
    val.assign(bdr.val, mode);
    // Bit 0x400 keeps frame, shadow, space, width and type unchanged; dirty then stays false.
    if ((mode & 0x400) == 0)
    {
        frame = bdr.frame; shadow = bdr.shadow; space = bdr.space; width = bdr.width; type = bdr.type;
        dirty = true;
    }
    set = Property.calcSet(isEq, set, bdr.set, dirty, mode);
}

/**
* True if the value is set (is not the default).
*/
public boolean isSet()
{
    // A set color alone makes the border count as set, even if no other field was set.
    return set || color.isSet();
}

/**
* Return is a NIL and therefore it is hidden.
*/
public boolean isNil()
{
    return type == NIL || type == NONE;
}

/**
* Set the type.
* @param type type to set.
*/
public void setType(int type)
{
    this.type = type;
    set = true;
}

/**
* Set the type and NOT the flag to dirty (so copied).
* @param type type to set.
*/
public void setTypeNoDirty(int type)
{
    // Leaves the set flag alone, so isSet() and later merges see the border as before.
    this.type = type;
}

/**
* Get the border type (NONE, etc.)
* @return the border type.
*/
public int getType()
{
    return type;
}

/**
* Get the border type unmodified. This is used when you need to tanslate the type differently than
* DOCX or VTL does.
* @return the border type.
*/
public StringProperty getVal()
{
    return val;
}

/**
* get the border width, but does not adjust for triple, double, thin, & thick types.
* @return the width in 1/4 of a point (1/288 of an inch). Ex: 4 is a 1 point line.
*/
public int getWidth()
{
    return width;
}

/**
* Get the "real" width of the border including adjusted for triple, double, thin, & thick types.
* @return The width of the border summed for double, thick, etc.
*/
public int getTrueWidth()
{
    // Example: width 4 (one point) gives 12 for DOUBLE and 20 for TRIPLE. INSET and OUTSET fall to
    // the default and return width unchanged.
    switch (type)
    {
        case DOUBLE:
            return width * 3;
        case TRIPLE:
            return width * 5;
        case NIL:
        case NONE:
            return 0;
        case THICK:
        case THIN:
        case DOT:
        case SMALL_DASH:
        case DASH:
        case SINGLE:
        default:
            return width;
    }
}

/**
* Set the width.
* @param width The width in 1/4 of a point (1/288 of an inch). Ex: 4 is a 1 point line.
*/
public void setWidth(int width)
{
    this.width = width;
    set = true;
}

/**
* Set the width and NOT the flag to dirty (so copied).
* @param width The width in 1/4 of a point (1/288 of an inch). Ex: 4 is a 1 point line.
*/
public void setWidthNoDirty(int width)
{
    this.width = width;
}

/**
* Is this surrounded by a frame.
* @return true if it has a frame.
*/
public boolean isFrame()
{
    return frame;
}

/**
* Set whether this has a frame.
*/
public void setFrame(boolean frame)
{
    this.frame = frame;
    set = true;
}

/**
* Does this have a shadow at the end of the border (or
* box).
* @return if it has a shadow
*/
public boolean isShadow()
{
    return shadow;
}

/**
* Set the shadow.
* @param shadow if it has a shadow
*/
public void setShadow(boolean shadow)
{
    this.shadow = shadow;
    set = true;
}

/**
* Get the space between the content of the paragraph
* (cell, etc.) and the border, in 1/720 of an inch.
* @return The space between the content of the paragraph
* (cell, etc.) and the border, in 1/720 of an inch.
*/
public int getSpace()
{
    return space;
}

/**
* Set distance between this and the content, in 1/720 of an inch.
* @param space distance between this and the content, in 1/720 of an inch.
*/
public void setSpace(int space)
{
    this.space = space;
    set = true;
}

/**
* Get the border color.
*/
public ColorProperty getColor()
{
    return color;
}

/**
* Calculate drawing color based on passed theme.
*/
public void calculateColor(Theme theme)
{
    color.calculateColor(theme);
}

/**
* Is this object equal to another object (are all the fields equal).
* @param o object to investigate.
* @return True if the same, false if not.
*/
public boolean equals(Object o)
{
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Border border = (Border) o;

    if (frame != border.frame) return false;
    // The set flag is compared too, so two borders that draw alike but differ in set are not
    // equal.
    if (set != border.set) return false;
    if (shadow != border.shadow) return false;
    if (space != border.space) return false;
    if (type != border.type) return false;
    if (width != border.width) return false;
    if (!color.equals(border.color)) return false;
    if (!val.equals(border.val)) return false;

    return true;
}

/**
* create a hash of the fields.
* @return the hash value.
*/
public int hashCode()
{
    int result;
    result = color.hashCode();
    result = 31 * result + (frame ? 1 : 0);
    result = 31 * result + (shadow ? 1 : 0);
    result = 31 * result + space;
    result = 31 * result + width;
    result = 31 * result + type;
    result = 31 * result + val.hashCode();
    // Uses the same fields as equals(), so equal borders hash alike.
    result = 31 * result + (set ? 1 : 0);
    return result;
}

/**
* Dump border to string.
*/
public String toString()
{
    // Needs type within 0..12; any other value throws ArrayIndexOutOfBoundsException.
    return TYPE_NAMES[type] + ":" + width + ":" + space;
}

/**
* The names of all the border types.
*/
private static final String[] TYPE_NAMES = {"NONE","SINGLE","THICK","","DOUBLE","THIN","INSET","OUTSET","TRIPLE","LEADER_DOT","SMALL_DASH","DASH","NIL"};

}
