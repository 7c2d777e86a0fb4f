/*
 * Bundles the three parts of an underline setting: a color that starts as black, an integer type
 * code and a string val that setValFromType derives from that code. Copying, assign, reset, isSet,
 * equals and hashCode all work on the three parts together, so a change to one part counts as a
 * change to the whole property.
 */
package net.evsavo.document;

public class UnderlineProperty extends Property{
    public static final int UNDER_NONE = 0;
    public static final int UNDER_SINGLE = 1;
    public static final int UNDER_DOUBLE = 2;
    public static final int UNDER_WORDS = 3;
    public static final int UNDER_THICK = 4;
    private ColorProperty color;
    private IntProperty type;
    private StringProperty val;

    public UnderlineProperty(){
        color = new ColorProperty(RgbProperty.BLACK);
        type = new IntProperty(0);
        val = new StringProperty();
    }

    public UnderlineProperty(final UnderlineProperty copy){
        this.color = new ColorProperty(copy.color);
        this.type = new IntProperty(copy.type);
        this.val = new StringProperty(copy.val);
    }

    public ColorProperty getColor(){
        return this.color;
    }

    public IntProperty getType(){
        return this.type;
    }

    public StringProperty getVal(){
        return this.val;
    }

    /**
    Update the "val" property based on the type property.
     */
    public void setValFromType(){
        // Only codes 0 to 4 write val; any other code leaves val as it was. For example, type 2
        // sets "double", but type 7 keeps the old string.
        switch (this.type.getValue()){
            case UnderlineProperty.UNDER_NONE:
                this.val.setValue("none");
                break;
            case UnderlineProperty.UNDER_SINGLE:
                this.val.setValue("single");
                break;
            case UnderlineProperty.UNDER_DOUBLE:
                this.val.setValue("double");
                break;
            case UnderlineProperty.UNDER_WORDS:
                this.val.setValue("words");
                break;
            case UnderlineProperty.UNDER_THICK:
                this.val.setValue("thick");
                break;
        }
    }

    public void assign(final UnderlineProperty prop, final int mode){
        // When the source is set, the parts are assigned with the extra SRC_IS_SET mode flag.
        int element_mode = mode;
        // isSet is true when any one part is set. So a source with only its color set still passes
        // SRC_IS_SET on to the type and val assignments.
        if (prop.isSet())
            element_mode |= SRC_IS_SET;
        // Each part is assigned on its own with the same combined mode, in the order color, type,
        // val.
        this.color.assign(prop.color, element_mode);
        this.type.assign(prop.type, element_mode);
        this.val.assign(prop.val, element_mode);
    }

    /**
     * Reset the property so it no longer exists.
     */
    @Override
    public void reset() {
        this.color.reset();
        this.type.reset();
        this.val.reset();
    }

    /**
    True if we have any values set.
     */
    @Override
    public boolean isSet(){
        return this.color.isSet() || this.type.isSet() || this.val.isSet();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        final UnderlineProperty other = (UnderlineProperty) obj;
        if (! this.color.equals(other.color))
            return false;
        if (! this.type.equals(other.type))
            return false;
        if (! this.val.equals(other.val))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The parts are folded with a factor of 31, in the same order that equals compares them,
        // so equal properties always give equal hashes.
        int hash = this.color.hashCode();
        hash = 31 * hash + this.type.hashCode();
        return 31 * hash + this.val.hashCode();
    }
}
