/*
 * Holds a text layout direction as one of four byte codes and converts it to and from the string
 * form used in DOCX files. For the four known values the setter and getter are inverse. Unknown
 * input in either direction is reported through DebugTrace and falls back to HORIZONTAL.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.ByteProperty;

/**
 * A layout flow property.
 * 
 */
public class LayoutFlowProperty extends ByteProperty 
{
    public static final byte HORIZONTAL = 0;
    public static final byte VERTICAL = 1;
    public static final byte HORIZONTAL_IDEOGRAPHIC = 2;
    public static final byte VERTICAL_IDEOGRAPHIC = 3;

    //
    // Constructor
    //
    public LayoutFlowProperty() 
    {
    }

    public LayoutFlowProperty(byte value) 
    {
        super(value);
    }

    public LayoutFlowProperty(ByteProperty prop) 
    {
        super(prop);
    }

    /**
     * Matching is exact and case-sensitive, so "Vertical" takes the fallback branch. A null value
     * throws NullPointerException at the first equals call.
     */
    public void setDocxLayoutFlow(String value) 
    {
        if (value.equals("horizontal") == true)
            this.setValue(HORIZONTAL);
        else if (value.equals("vertical") == true)
            this.setValue(VERTICAL);
        else if (value.equals("horizontal-ideographic") == true)
            this.setValue(HORIZONTAL_IDEOGRAPHIC);
        else if (value.equals("vertical-ideographic") == true)
            this.setValue(VERTICAL_IDEOGRAPHIC);
        else 
        {
            net.evsavo.env.DebugTrace.trace();
            this.setValue(HORIZONTAL); // should never happen
        }
    }

    public String getDocxLayoutFlow() 
    {
        // Any byte outside 0 to 3 is traced and written as "horizontal", for example one that
        // arrived through the ByteProperty copy constructor.
        switch (this.getValue()) 
        {
            case HORIZONTAL:
                return "horizontal";
            case VERTICAL:
                return "vertical";
            case HORIZONTAL_IDEOGRAPHIC:
                return "horizontal-ideographic";
            case VERTICAL_IDEOGRAPHIC:
                return "vertical-ideographic";
            default:
                net.evsavo.env.DebugTrace.trace();
                return "horizontal"; // should never happen
        }
    }
}
