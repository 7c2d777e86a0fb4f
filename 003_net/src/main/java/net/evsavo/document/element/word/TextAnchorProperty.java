/*
 * Holds vertical text anchoring as a byte code (top, middle or bottom) and converts it to and from
 * DOCX attribute strings.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.ByteProperty;

/**
 * A text anchor property.
 * 
 */
public class TextAnchorProperty extends ByteProperty 
{
    public static final byte TOP = 0;
    public static final byte MIDDLE = 1;
    public static final byte BOTTOM = 2;

    //
    // Constructor
    //
    public TextAnchorProperty() 
    {
    }

    public TextAnchorProperty(byte value) 
    {
        super(value);
    }

    public TextAnchorProperty(ByteProperty prop) 
    {
        super(prop);
    }

    /**
     * Unmatched strings are traced and stored as TOP. A null value throws NullPointerException.
     */
    public void setDocxAnchor(String value) 
    {
        if (value.equals("top") == true)
            this.setValue(TOP);
        else if (value.equals("middle") == true)
            this.setValue(MIDDLE);
        else if (value.equals("bottom") == true)
            this.setValue(BOTTOM);
        else 
        {
            net.evsavo.env.DebugTrace.trace();
            this.setValue(TOP); // should never happen
        }
    }

    public String getDocxAnchor() 
    {
        switch (this.getValue()) 
        {
            case TOP:
                return "top";
            case MIDDLE:
                return "middle";
            case BOTTOM:
                return "bottom";
            // An out-of-range byte is traced and written as "none". setDocxAnchor does not
            // recognise "none", so reading it back yields TOP.
            default:
                net.evsavo.env.DebugTrace.trace();
                return "none"; // should never happen
        }
    }
}
