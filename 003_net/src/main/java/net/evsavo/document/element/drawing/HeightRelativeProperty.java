/*
 * Holds what a relative height is measured against as a byte, defaulting to 2, which reads back as
 * "page". The setter and getter convert between the byte and six strings. Codes 1 to 4 are shared
 * inline with the distance base class, and codes 20 and 21 are added for the top and bottom margin
 * areas.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.env.DebugTrace;

/**
 * Represents the height that should be measured relative to
 */
public class HeightRelativeProperty extends DistanceRelativeProperty
{
    /**
     * 20 and 21 sit apart from the inline codes 1 to 4 used for margin, page, inner and outer
     * areas, so the values do not collide.
     */
    public static final byte TOP_MARGIN = 20;
    public static final byte BOTTOM_MARGIN = 21;


    /**
     * Create a new property.
     */
    public HeightRelativeProperty()
    {
        super((byte) 2);
    }


    /**
     * Create basic property from value.
     */
    public HeightRelativeProperty(byte val)
    {
        super(val);
    }


    /**
     * Create from another property.
     */
    public HeightRelativeProperty(HeightRelativeProperty byteProperty)
    {
        super(byteProperty);
    }

    /**
     * An unknown string is sent to DebugTrace and stored as page (2), so the value is always one
     * the getter can name.
     */
    public void setDocxHeightRelative(String position)
    {
        if (position.equals("page"))
            setValue((byte) 2);
        else if (position.equals("margin"))
            setValue((byte) 1);
        else if (position.equals("top-margin-area"))
            setValue(TOP_MARGIN);
        else if (position.equals("bottom-margin-area"))
            setValue(BOTTOM_MARGIN);
        else if (position.equals("inner-margin-area"))
            setValue((byte) 3);
        else if (position.equals("outer-margin-area"))
            setValue((byte) 4);
        else
        {
            DebugTrace.trace();
            setValue((byte) 2);
        }
    }

    /**
     * Every value the setter can store reads back as the string it came from; for example,
     * "top-margin-area" becomes 20 and then "top-margin-area" again. Any other byte reads as
     * "page".
     */
    public String getDocxHeightRelative()
    {
        String str;
        switch (getValue())
        {
            case 3:
                str = "inner-margin-area";
                break;
            case 4:
                str = "outer-margin-area";
                break;
            case 1:
                str = "margin";
                break;
            case 2:
                str = "page";
                break;
            case TOP_MARGIN:
                str = "top-margin-area";
                break;
            case BOTTOM_MARGIN:
                str = "bottom-margin-area";
                break;
            default:
                str="page";
                DebugTrace.trace();
                break;
        }
        return str;
    }
}
