package net.evsavo.document;

/**
 * Underline settings: color, type and value.
 */
public class UnderlineProperty extends Property {

    /**
     * Type codes kept in the IntProperty field type; UNDER_NONE is the default.
     */
    public static final int UNDER_NONE=0;
    public static final int UNDER_SINGLE=1;
    public static final int UNDER_DOUBLE=2;
    public static final int UNDER_WORDS=3;
    public static final int UNDER_THICK=4;

    /** The color of the underline. */
    private ColorProperty color = new ColorProperty(RgbProperty.BLACK);
    /** The style of the underline. */
    private IntProperty type = new IntProperty(UNDER_NONE);
    /** The underline value as a string. */
    private StringProperty val = new StringProperty();

    /**
     * Gets the color of the underline.
     * @return  The color of the underline.
     */
    public ColorProperty getColor() {
        return color;
    }

    /**
     * Gets the style of the underline.
     * @return  The style of the underline.
     */
    public IntProperty getType() {
        return type;
    }

    /**
     * Gets the underline value as a string.
     * @return  The underline value as a string.
     */
    public StringProperty getVal() {
        return val;
    }

    /**
     * Assigns each field in this object from the matching field in val.
     *
     * @param val        The object to assign from.
     * @param assignMode How the assignment should be made.
     */
    public void assign(UnderlineProperty val, int assignMode){
        // If the source has any field set, flag 0x800 is added to the mode for all three field
        // assigns, even fields the source did not set. Only the local copy of assignMode changes,
        // not the caller's value.
        if (val.isSet())
            assignMode |= 0x800;
        color.assign(val.color, assignMode);
        type.assign(val.type, assignMode);
        this.val.assign(val.val, assignMode);
    }

    /**
     * Reset the property to it's default setting.
     */
    public void reset(){
       color.reset();
       type.reset();
       val.reset();
    }

    /**
     * Is any of the 3 fields set.
     *
     * @return true if any field is set.
     */
    public boolean isSet(){
        //noinspection SimplifiableIfStatement
        if (color.isSet() || type.isSet() ||
                val.isSet())
            return true;
        return false;
    }


    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final UnderlineProperty that = (UnderlineProperty) o;

        if (!color.equals(that.color)) return false;
        if (!type.equals(that.type)) return false;
        if (!val.equals(that.val)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        // Uses the usual multiply-by-31 chaining in the same field order as equals.
        result = color.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + val.hashCode();
        return result;
    }
}
