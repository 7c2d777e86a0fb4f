/*
 * Stores how a drawing is mirrored as a byte: none, x, y, xy or yx, with none as the default.
 * getDocxFlip and setDocxFlip convert between these bytes and the strings "x", "y", "xy" and "yx".
 * There is no string for "none"; it is represented by the empty string.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.DebugTrace;

public class FlipProperty extends ByteProperty
{
    public static final byte FLIP_NONE     = 0;
    public static final byte FLIP_X        = 1;
    public static final byte FLIP_Y        = 2;
    public static final byte FLIP_XY       = 3;
    public static final byte FLIP_YX       = 4;

    /**
     * Create a new property.
     */
    public FlipProperty()
    {
        super(FLIP_NONE);
    }

    /**
     * Create basic property from value.
     */
    public FlipProperty(byte val)
    {
        super(val);
    }

    /**
     * Create from another property.
     */
    public FlipProperty(ByteProperty byteProperty)
    {
        super(byteProperty);
    }

    /**
     * FLIP_NONE and any unknown byte both yield the empty string; each of the other four constants
     * yields its own lowercase axis string.
     */
    public String getDocxFlip()
    {
        String flip;
        switch (getValue())
        {
            case FLIP_X:
                flip="x";
                break;
            case FLIP_XY:
                flip="xy";
                break;
            case FLIP_Y:
                flip="y";
                break;
            case FLIP_YX:
                flip="yx";
                break;
            case FLIP_NONE:
            default:
                // if none, don't set it
                DebugTrace.trace();
                flip="";
                break;
        }
        return flip;
    }

    /**
     * Only the four exact axis strings change the value. Anything else, including the empty string
     * that getDocxFlip returns for none, leaves the stored value as it was rather than resetting
     * it to FLIP_NONE.
     */
    public void setDocxFlip(String alignment)
    {
        if (alignment.equals("x"))
            setValue(FLIP_X);
        else if (alignment.equals("y"))
            setValue(FLIP_Y);
        else if (alignment.equals("xy"))
            setValue(FLIP_XY);
        else if (alignment.equals("yx"))
            setValue(FLIP_YX);
        else
            DebugTrace.trace();
    }

}
