/*
 * Holds what a relative width is measured against as a byte, defaulting to 2, which reads back as
 * "page". The setter and getter convert between the byte and six strings. Codes 1 to 4 are shared
 * inline with the distance base class, and codes 10 and 11 are added for the left and right margin
 * areas.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.env.DebugTrace;

/**
 * Represents the width that should be measured relative to
 */
public class WidthRelativeProperty extends DistanceRelativeProperty
{
    /**
     * 10 and 11 sit apart from the inline codes 1 to 4, and the height class uses 20 and 21 for
     * its own margin areas.
     */
    public static final byte LEFT_MARGIN = 10;
    public static final byte RIGHT_MARGIN = 11;


    /**
     * Create a new property.
     */
    public WidthRelativeProperty()
    {
        super((byte) 2);
    }


    /**
     * Create basic property from value.
     */
    public WidthRelativeProperty(byte val)
    {
        super(val);
    }


    /**
     * Create from another property.
     */
    public WidthRelativeProperty(WidthRelativeProperty byteProperty)
    {
        super(byteProperty);
    }


    /**
     * An unknown string goes to DebugTrace and is stored as page (2), so the getter can always
     * name the stored value.
     */
    public void setDocxWidthRelative(String position)
    {
        if (position.equals("page"))
            setValue((byte) 2);
        else if (position.equals("margin"))
            setValue((byte) 1);
        else if (position.equals("left-margin-area"))
            setValue(LEFT_MARGIN);
        else if (position.equals("right-margin-area"))
            setValue(RIGHT_MARGIN);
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
     * Each value the setter stores reads back as its original string; for example,
     * "right-margin-area" becomes 11 and then "right-margin-area" again. Any other byte reads as
     * "page".
     */
    public String getDocxWidthRelative()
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
            case LEFT_MARGIN:
                str = "left-margin-area";
                break;
            case RIGHT_MARGIN:
                str = "right-margin-area";
                break;
            default:
                str = "page";
                DebugTrace.trace();
                break;
        }
        return str;
    }
}
