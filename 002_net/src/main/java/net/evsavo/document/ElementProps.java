package net.evsavo.document;

import net.evsavo.util.AssertException;

/// <summary>
///     Props class for rows, cells, etc.
/// </summary>
public abstract class ElementProps extends Property {
    private static final long serialVersionUID = 1L;
    /// <summary>
    ///     The default alignment.
    /// </summary>
    public static final char ALIGN_DEFAULT = '*';

    /// <summary>
    ///     Left alignment.
    /// </summary>
    public static final char ALIGN_HORZ_LEFT = 'l';

    /// <summary>
    ///     Center alignment.  Note the same letter for horz/vert.
    /// </summary>
    public static final char ALIGN_HORZ_CENTER = 'c';

    /// <summary>
    ///     Right alignment.
    /// </summary>
    public static final char ALIGN_HORZ_RIGHT = 'r';

    /// <summary>
    ///     Horz alignment only - general.
    /// </summary>
    public static final char ALIGN_HORZ_GENERAL = 'g';

    /// <summary>
    ///     Horz alignment - justify.  Note the same letter for horz/vert.
    /// </summary>
    public static final char ALIGN_HORZ_JUSTIFY = 'j';

    /// <summary>
    ///     Top alignment.
    /// </summary>
    public static final char ALIGN_VERT_TOP = 't';

    /// <summary>
    ///     Center alignment. Note the same letter for horz/vert.
    /// </summary>
    public static final char ALIGN_VERT_CENTER = 'c';

    /// <summary>
    ///     Bottom alignment.
    /// </summary>
    public static final char ALIGN_VERT_BOTTOM = 'b';

    /// <summary>
    ///     Vertical justify.
    /// </summary>
    public static final char ALIGN_VERT_JUSTIFY = 'j';

    /// <summary>
    ///     Use the cell value; the width is ignored when comparing.
    /// </summary>
    public static final int WIDTH_UNITS_USE_CELL = 0;

    /// <summary>
    ///     Auto fit.
    /// </summary>
    public static final int WIDTH_UNITS_AUTO = 1;

    /// <summary>
    ///     Percentage (/50 for percentage).
    /// </summary>
    public static final int WIDTH_UNITS_PERCENTAGE = 2;

    /// <summary>
    ///     in twips.
    /// </summary>
    public static final int WIDTH_UNITS_TWIPS = 3;

    /// <summary>
    ///     The width units (see WIDTH_UNITS_*).
    /// </summary>
    protected int widthUnits;

    /// <summary>
    ///     The width (units depend on widthUnits).
    /// </summary>
    protected int width;

    /// <summary>
    ///     The true width in twips (only valid if non-zero).
    /// </summary>
    protected int trueWidth;

    /// <summary>
    ///     Default constructor.
    /// </summary>
    protected ElementProps() {
        // New props default to twips with zero width, and a trueWidth of 0 marks the true width as
        // unset.
        widthUnits = WIDTH_UNITS_TWIPS;
        width = 0;
        trueWidth = 0;
    }

    /// <summary>
    ///     Assign the contents of a different object to this object.
    /// </summary>
    /// <param name="ep">the object to copy</param>
    /// <param name="options">options for the copy</param>
    public void assign(ElementProps ep, int options) {
        // options is not used. All three width fields are copied, including trueWidth.
        widthUnits = ep.widthUnits;
        width = ep.width;
        trueWidth = ep.trueWidth;
    }

    /// <summary>
    ///     Set what width is supposed to be in (WIDTH_UNITS_*).
    /// </summary>
    /// <param name="wu">the units (see WIDTH_UNITS_*).</param>
    public void setWidthUnits(int wu) {
        // The range check relies on the WIDTH_UNITS_* values running contiguously from 0 to 3.
        AssertException._assert(WIDTH_UNITS_USE_CELL <= wu && wu <= WIDTH_UNITS_TWIPS);
        widthUnits = wu;
    }

    /// <summary>
    ///     Get what width is supposed to be in (WIDTH_UNITS_*).
    ///     The default is in twips.
    /// </summary>
    /// <returns>the units (see WIDTH_UNITS_*).</returns>
    public int getWidthUnits() {
        return widthUnits;
    }

    /// <summary>
    ///     Set the width of the row/cell in the units specified. If the units are WIDTH_UNITS_TWIPS, you should prefer the
    ///     setWidthTwips method.
    /// </summary>
    /// <param name="wth">the width.</param>
    public void setWidth(int wth) {
        // trueWidth is left unchanged, so a non-zero trueWidth still takes precedence in
        // getWidthTwips.
        width = wth;
    }

    /// <summary>
    ///     Get the width of the row/cell in the units specified. You should prefer getWidthTwips for a value in twips.
    /// </summary>
    /// <returns>the width.</returns>
    public int getWidth() {
        return width;
    }

    /// <summary>
    ///     Get the width of the row/cell in twips.
    /// </summary>
    /// <returns>The true width in twips, or the width if no true width is set.</returns>
    public int getWidthTwips() {
        // Zero means no true width was set. The fallback returns width in whatever units
        // widthUnits holds, not necessarily twips.
        if (0 == trueWidth) {
            return width;
        } else {
            return trueWidth;
        }
    }

    /// <summary>
    ///     Set the width of the row/cell in twips.
    /// </summary>
    /// <param name="wth">The true width in twips.</param>
    public void setWidthTwips(int wth) {
        // Passing 0 clears the true width, and getWidthTwips then falls back to width.
        trueWidth = wth;
    }

    public boolean equals(Object obj) {
        // Instances of different subclasses can compare equal, because only the width fields are
        // checked.
        if (!(obj instanceof ElementProps))
            return false;
        ElementProps rp = (ElementProps) obj;
        if (rp.widthUnits != widthUnits)
            return false;
        // Under USE_CELL the width is not compared, so two such props with different widths are
        // equal. trueWidth is never compared.
        if (widthUnits != WIDTH_UNITS_USE_CELL && rp.width != width)
            return false;
        return true;
    }

    public int hashCode() {
        return widthUnits == WIDTH_UNITS_USE_CELL ? widthUnits : widthUnits ^ width;
    }

    public String toString() {
        switch (widthUnits) {
            case WIDTH_UNITS_USE_CELL:
                return "USE_CELL(" + trueWidth + ")";
            case WIDTH_UNITS_AUTO:
                return "AUTO(" + trueWidth + ")";
            case WIDTH_UNITS_PERCENTAGE:
                // width is held in fiftieths of a percent, and adding 25 rounds to the nearest
                // percent. For example, 2524 gives 50% and 2525 gives 51%.
                return "" + ((width + 25) / 50) + "%(" + trueWidth + ")";
            case WIDTH_UNITS_TWIPS:
                return "" + width + "twips(" + trueWidth + ")";
            default:
                return "UNKNOWN";
        }
    }
}
