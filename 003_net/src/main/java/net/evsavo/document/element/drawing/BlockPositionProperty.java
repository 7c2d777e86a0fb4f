/*
 * Holds a drawing object's position mode as a byte: static, absolute or relative, with static as
 * the default. getDocxPosition and setDocxPosition convert between these bytes and the lowercase
 * words "static", "absolute" and "relative".
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.DebugTrace;

/**
 * Represents the position of a drawing object or text box, either static, absolute, or relative.
 */
public class BlockPositionProperty extends ByteProperty
{
    public static final byte POSITION_STATIC = 0;
    public static final byte POSITION_ABSOLUTE = 1;
    public static final byte POSITION_RELATIVE = 2;


    /**
     * Create a new property.
     */
    public BlockPositionProperty()
    {
        super(POSITION_STATIC);
    }


    /**
     * Create basic property from value.
     */
    public BlockPositionProperty(byte val)
    {
        super(val);
    }


    /**
     * Create from another property.
     */
    public BlockPositionProperty(ByteProperty byteProperty)
    {
        super(byteProperty);
    }


    /**
     * Any byte outside the three constants is passed to DebugTrace and reported as "static", so
     * the result is never null.
     */
    public String getDocxPosition()
    {
        String position;
        switch (getValue())
        {
            case POSITION_ABSOLUTE:
                position="absolute";
                break;
            case POSITION_RELATIVE:
                position="relative";
                break;
            case POSITION_STATIC:
            default:
                if (getValue() != POSITION_STATIC)
                    DebugTrace.trace();
                position="static";
                break;
        }
        return position;
    }

    /**
     * Matching is case-sensitive. An unrecognised word leaves the current value unchanged, and a
     * null argument throws NullPointerException at the first equals.
     */
    public void setDocxPosition(String position)
    {
        if (position.equals("static"))
            setValue(POSITION_STATIC);
        else if (position.equals("absolute"))
            setValue(POSITION_ABSOLUTE);
        else if (position.equals("relative"))
            setValue(POSITION_RELATIVE);
        else
            DebugTrace.trace();
    }
}
