package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.DebugTrace;

/**
 * How the object is wrapped.  
 */
public class WrapProperty extends ByteProperty
{
    public static final byte WRAP_INLINE            = 0x69; // text wrap as single set will fit on an otherwise empty line.
    public static final byte WRAP_NONE              = 0x6e; // text does not wrap around, but may overlay
    public static final byte WRAP_SQUARE            = 0x73; // wrap round bounding box
    public static final byte WRAP_TIGHT             = 0x74; // wrap around exact shape
    public static final byte WRAP_THROUGH           = 0x68; // wrap through shape.
    public static final byte WRAP_TOP_AND_BOTTOM    = 0x62; // wrap around top and bottom only

    /**
     * Create a new property.
     */
    public WrapProperty()
    {
        // default is inline
        this.setValueNoDirty(WRAP_INLINE);
    }

    /**
     * Create from another property
     *
     * @param old    the one to make this from.
     */
    public WrapProperty(WrapProperty old)
    {
        super(old);
    }
    /**
     * Create basic property from value.
     */
    public WrapProperty(byte val)
    {
        super(val);
    }

    /**
     * There is no string for inline here. An unknown string is traced and stored as WRAP_NONE.
     */
    public void setDocxWrap(String wrap)
    {
        if (wrap.equals("none"))
            setValue(WRAP_NONE);
        else if (wrap.equals("square"))
            setValue(WRAP_SQUARE);
        else if (wrap.equals("through"))
            setValue(WRAP_THROUGH);
        else if (wrap.equals("tight"))
            setValue(WRAP_TIGHT);
        else if (wrap.equals("topAndBottom"))
            setValue(WRAP_TOP_AND_BOTTOM);
        else
        {
            DebugTrace.trace();
            setValue(WRAP_NONE);
        }
    }

    public String getDocxWrap()
    {
        String str;
        // WRAP_INLINE has no case, so an inline value is traced and written as "none". Callers
        // that need inline must handle it before calling this.
        switch (getValue())
        {
            case WRAP_NONE:
                str = "none";
                break;
            case WRAP_SQUARE:
                str = "square";
                break;
            case WRAP_THROUGH:
                str = "through";
                break;
            case WRAP_TIGHT:
                str = "tight";
                break;
            case WRAP_TOP_AND_BOTTOM:
                str = "topAndBottom";
                break;
            default:
                DebugTrace.trace();
                str="none";
                break;
        }
        return str;
    }
}
