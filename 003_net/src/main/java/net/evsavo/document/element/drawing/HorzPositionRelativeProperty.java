/*
 * Records which horizontal reference a drawing is anchored to, defaulting to column (10). It
 * accepts three input forms: short relative strings (page, text, margin, char), full positionH
 * names, and RTF integer codes 0 to 3. It gives two string forms back. Codes 1 (margin) and 2
 * (page) are shared with the vertical counterpart.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.env.DebugTrace;

public class HorzPositionRelativeProperty extends PositionRelativeProperty
{
    /**
     * Codes 10 to 15 are kept clear of the shared codes 1 and 2.
     */
    public static final byte POSITION_HORZ_COLUMN = 10;
    public static final byte POSITION_HORZ_CHAR = 11;
    public static final byte POSITION_HORZ_INSIDE_MARGIN = 12;
    public static final byte POSITION_HORZ_OUTSIDE_MARGIN = 13;
    public static final byte POSITION_HORZ_LEFT_MARGIN = 14;
    public static final byte POSITION_HORZ_RIGHT_MARGIN = 15;

    /**
     * Create a new property.
     */
    public HorzPositionRelativeProperty()
    {
        super(POSITION_HORZ_COLUMN);
    }

    /**
     * Create basic property from value.
     */
    public HorzPositionRelativeProperty(byte val)
    {
        super(val);
    }

    /**
     * Create from a position relative property.
     */
    public HorzPositionRelativeProperty(PositionRelativeProperty byteProperty)
    {
        super(byteProperty);
    }

    /**
     * "text" is stored as the column code. An unrecognised string leaves the value unchanged,
     * unlike setDocxPositionH, which falls back to page.
     */
    public void setDocxPositionRelative(String position)
    {
        if (position.equals("page"))
            setValue((byte) 2);
        else if (position.equals("text"))
            setValue(POSITION_HORZ_COLUMN);
        else if (position.equals("margin"))
            setValue((byte) 1);
        else if (position.equals("char"))
            setValue(POSITION_HORZ_CHAR);
        else
        {
            DebugTrace.trace();
        }
    }

    /**
     * Only column, char, page and margin have names here. Any other code, including the inside,
     * outside, left and right margin codes that setDocxPositionH can store, goes to DebugTrace and
     * reads as "margin".
     */
    public String getDocxPositionRelative()
    {
        String str;
        switch (getValue())
        {
            case POSITION_HORZ_COLUMN:
                str = "text";
                break;
            case POSITION_HORZ_CHAR:
                str = "char";
                break;
            case 2:
                str = "page";
                break;
            case 1:
                str = "margin";
                break;
            default:
                DebugTrace.trace();
                str="margin";
                break;
        }
        return str;
    }

    // 0 = Po.@relTo = "margin" (Left margin)
    // 1 = Po.@relTo = "page" (Left edge of page)
    // 2 = Po.@relTo = "text" (left ofsetof paragraph and text boxes)
    // 3 = Po.@relTo = "char" (leftedge of corresponding text).
    public void setRtfPositionH(int position)
    {
        // RTF code 0 stores margin (1), 1 stores page (2), 2 stores column (10) and 3 stores char
        // (11); for example, code 2 leaves getDocxPositionRelative returning "text". Any other
        // code goes to DebugTrace and stores page.
        switch (position)
        {
            case 0:
                setValue((byte) 1);
                break;
            case 1:
                setValue((byte) 2);
                break;
            case 2:
                setValue(POSITION_HORZ_COLUMN);
                break;
            case 3:
                setValue(POSITION_HORZ_CHAR);
                break;
            default:
                DebugTrace.trace();
                setValue((byte) 2);
                break;
        }
    }

    /**
     * Uses the full anchor names, including the four margin sides. An unrecognised name goes to
     * DebugTrace and stores page (2).
     */
    public void setDocxPositionH(String position)
    {
        if (position.equals("page"))
            setValue((byte) 2);
        else if (position.equals("margin"))
            setValue((byte) 1);
        else if (position.equals("column"))
            setValue(POSITION_HORZ_COLUMN);
        else if (position.equals("character"))
            setValue(POSITION_HORZ_CHAR);
        else if (position.equals("insideMargin"))
            setValue(POSITION_HORZ_INSIDE_MARGIN);
        else if (position.equals("leftMargin"))
            setValue(POSITION_HORZ_LEFT_MARGIN);
        else if (position.equals("outsideMargin"))
            setValue(POSITION_HORZ_OUTSIDE_MARGIN);
        else if (position.equals("rightMargin"))
            setValue(POSITION_HORZ_RIGHT_MARGIN);
        else
        {
            DebugTrace.trace();
            setValue((byte) 2);
        }
    }

    /**
     * Each of the eight codes this class defines or shares gets its full name back; any other code
     * goes to DebugTrace and reads as "page".
     */
    public String getDocxPositionH()
    {
        String str;
        switch (getValue())
        {
            case POSITION_HORZ_COLUMN:
                str = "column";
                break;
            case POSITION_HORZ_CHAR:
                str = "character";
                break;
            case POSITION_HORZ_INSIDE_MARGIN:
                str = "insideMargin";
                break;
            case POSITION_HORZ_OUTSIDE_MARGIN:
                str = "outsideMargin";
                break;
            case POSITION_HORZ_LEFT_MARGIN:
                str = "leftMargin";
                break;
            case POSITION_HORZ_RIGHT_MARGIN:
                str = "rightMargin";
                break;
            case 2:
                str = "page";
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
}
