/*
 * Records which vertical reference a drawing is anchored to, defaulting to margin (1). Like the
 * horizontal class, it takes short relative strings, full positionV names and RTF codes 0 to 3,
 * and gives back two string forms. It shares codes 1 (margin) and 2 (page) with the horizontal
 * class and adds 20 to 23 for paragraph, line, bottom margin and top margin.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.env.DebugTrace;

/**
 * Vertical position where object is defined relative to.
 */
public class VertPositionRelativeProperty extends PositionRelativeProperty
{
    /**
     * Codes 20 to 23 are kept clear of the shared codes 1 and 2.
     */
    public static final byte POSITION_VERT_PARAGRAPH = 20;
    public static final byte POSITION_VERT_LINE = 21;
    public static final byte POSITION_VERT_BOTTOM_MARGIN = 22;
    public static final byte POSITION_VERT_TOP_MARGIN = 23;
    private int rtfPositionV;


    /**
     * Create a new property.
     */
    public VertPositionRelativeProperty()
    {
        super((byte) 1);
    }


    /**
     * Create basic property from value.
     */
    public VertPositionRelativeProperty(byte val)
    {
        super(val);
    }


    /**
     * Create from a position relative property.
     */
    public VertPositionRelativeProperty(PositionRelativeProperty byteProperty)
    {
        super(byteProperty);
    }


    /**
     * True only when the anchor is page (2) or margin (1); anchors that follow text, such as
     * paragraph or line, give false.
     */
    public boolean isAbsolute()
    {
        return getValue() == 2 || getValue() == 1;
    }


    /**
     * "text" is stored as the paragraph code. An unrecognised string leaves the value unchanged.
     */
    public void setDocxPositionRelative(String position)
    {
        if (position.equals("page"))
            setValue((byte) 2);
        else if (position.equals("text"))
            setValue(POSITION_VERT_PARAGRAPH);
        else if (position.equals("margin"))
            setValue((byte) 1);
        else if (position.equals("line"))
            setValue(POSITION_VERT_LINE);
        else
        {
            DebugTrace.trace();
        }
    }


    /**
     * The top- and bottom-margin codes have no name here; like any other unnamed code, they go to
     * DebugTrace and read as "margin".
     */
    public String getDocxPositionRelative()
    {
        String str;
        switch (getValue())
        {
            case POSITION_VERT_PARAGRAPH:
                str = "text";
                break;
            case 2:
                str = "page";
                break;
            case POSITION_VERT_LINE:
                str = "line";
                break;
            case 1:
                str = "margin";
                break;
            default:
                DebugTrace.trace();
                str = "margin";
                break;
        }
        return str;
    }


    /**
     * An unrecognised name goes to DebugTrace and leaves the value unchanged, whereas the
     * horizontal setDocxPositionH stores page in that case.
     */
    public void setDocxPositionV(String position)
    {
        if (position.equals("page"))
            setValue((byte) 2);
        else if (position.equals("paragraph"))
            setValue(POSITION_VERT_PARAGRAPH);
        else if (position.equals("margin"))
            setValue((byte) 1);
        else if (position.equals("line"))
            setValue(POSITION_VERT_LINE);
        else if (position.equals("bottomMargin"))
            setValue(POSITION_VERT_BOTTOM_MARGIN);
        else if (position.equals("topMargin"))
            setValue(POSITION_VERT_TOP_MARGIN);
        else
        {
            DebugTrace.trace();
        }
    }


    /**
     * Each of the six codes gets its full name back. An unnamed code reads as "page" here, while
     * getDocxPositionRelative reads it as "margin".
     */
    public String getDocxPositionV()
    {
        String str;
        switch (getValue())
        {
            case POSITION_VERT_PARAGRAPH:
                str = "paragraph";
                break;
            case 2:
                str = "page";
                break;
            case POSITION_VERT_LINE:
                str = "line";
                break;
            case POSITION_VERT_BOTTOM_MARGIN:
                str = "bottomMargin";
                break;
            case POSITION_VERT_TOP_MARGIN:
                str = "topMargin";
                break;
            case 1:
                str = "margin";
                break;
            default:
                str="page";
                DebugTrace.trace();
                break;
        }
        return str;
    }

    // 0 = Po.@vertTo = "margin" (top margin)
    // 1 = Po.@vertTo = "page" (Top edge of page)
    // 2 = Po.@vertTo = "text" (offset from paragraph to text box) 
    // 3 - Po.@vertTo = "line" (offset from the corresponding line of text)
    public void setRtfPositionV(int position)
    {
        // RTF code 0 stores margin (1), 1 stores page (2), 2 stores paragraph (20) and 3 stores
        // line (21); for example, code 3 reads back as "line". Any other code goes to DebugTrace
        // and stores margin.
        switch (position)
        {
            case 0:
                setValue((byte) 1);
                break;
            case 1:
                setValue((byte) 2);
                break;
            case 2:
                setValue(POSITION_VERT_PARAGRAPH);
                break;
            case 3:
                setValue(POSITION_VERT_LINE);
                break;
            default:
                DebugTrace.trace();
                setValue((byte) 1);
                break;
        }
    }
}
