package net.evsavo.document;

import net.evsavo.env.DebugTrace;

/**
 * Horizontal alignment property.
 */
public class HorzAlignProperty extends AlignProperty
{
    /** Alignment property ... aligns to left edge; first letter is left. */
    public static final char ALIGN_HORZ_LEFT = 'l';
    /** Alignment property ... aligns to right edge; first letter is right. */
    public static final char ALIGN_HORZ_RIGHT = 'r';
    /** Alignment property ... aligns to center; first letter is center. */
    public static final char ALIGN_HORZ_CENTER = 'c';
    /**
     * Alignment property ... aligns both right and left ... look for more spaces, but align text block with left edge; first letter is justified.
     */
    public static final char ALIGN_HORZ_BOTH = 'j';

    /**
     * Alignment property ... if not "just", just like {@link #ALIGN_HORZ_LEFT}, otherwise just like {@link #ALIGN_HORZ_BOTH}.
     */
    public static final char ALIGN_HORZ_GENERAL = '*';

    /** Alignment property ... Centres text across multiple cells (that must all be merged). */
    public static final char ALIGN_HORZ_CENTER_CONTINUOUS = 'o';

    /**
     * Alignment property ... analogous to justified, but it also justifies Asian text that has no spacing between characters.
     */
    public static final char ALIGN_HORZ_DISTRIBUTE = 'd';

    /** Alignment property ... Justifies Asian text with no spacing between characters to the left and right indents. */
    public static final char ALIGN_HORZ_FILL = 'f';

    /** Alignment property ... allows for larger white space ranges for best word fit when using justified text alignment. */
    public static final char ALIGN_HORZ_HIGH_KASHIDA = 'h';

    /**
     * Alignment property ... allows for the smallest whitespace ranges for the best word fit when using justified text alignment.
     */
    public static final char ALIGN_HORZ_LOW_KASHIDA = 'k';

    /**
     * Alignment property ... allows for a medium amount of white space ranges for the best word fit when using justified text alignment.
     */
    public static final char ALIGN_HORZ_MEDIUM_KASHIDA = 'm';

    /**
     * Alignment property ... specifies that the line shall be split at each occurrence of the tab -- the lines contents shall be considered a table, and shall be justified in the fashion specified.
     */
    public static final char ALIGN_HORZ_NUM_TAB = 'n';

    /**
     * Alignment property ... analogous to distributed except for that only Thai characters shall be treated in this fashion. This means that this attribute value allows for Thai text to be spread out across the entire writing range ( as distributed justification allows for ) except in cases where a Thai character is encountered which shall be displayed in the normal justification fashion.
     */
    public static final char ALIGN_HORZ_THAI_DISTRIBUTE = 'z';

    /** Creates a HorzAlignProperty object. */
    public HorzAlignProperty()
    {
        // Left is the default here and after reset.
        super( ALIGN_HORZ_LEFT);
    }

    /**
     * Creates a HorzAlignProperty object from character.
     *
     * @param value The inital value.
     */
    public HorzAlignProperty( final char value)
    {
        super( value);
    }

    /**
     * Creates a HorzAlignProperty object, a replacement for the given property.
     *
     * @param replace The property to replace.
     */
    public HorzAlignProperty( final HorzAlignProperty replace)
    {
        super( replace);
    }

    /** Reset this property back to its default values. */
    @Override
    public void reset()
    {
        super.reset();
        // Must follow super.reset so that left replaces whatever the parent leaves. It uses
        // setValueNoDirty, unlike the setters, which call setValue.
        setValueNoDirty( ALIGN_HORZ_LEFT);
    }

    /** Return if the alignment is a justification alignment. */
    public boolean isAlignmentJustified()
    {
        // General, fill, center continuous, numTab and thaiDistribute do not count as justified
        // here.
        return (getValue() == ALIGN_HORZ_BOTH || getValue() == ALIGN_HORZ_DISTRIBUTE || getValue() == ALIGN_HORZ_HIGH_KASHIDA ||
            getValue() == ALIGN_HORZ_LOW_KASHIDA || getValue() == ALIGN_HORZ_MEDIUM_KASHIDA);
    }

    /**
     * Sets the current justification parameters of this paragraph.  Values may include
     * <ul>
     * <li>left (Left Justify)
     * <li>center (Center Justify)
     * <li>right (Right Justify)
     * <li>both (Full Justification)
     * <li>absolute (Absolute Position)
     * </ul>
     *
     * @param justify Insert the justification string into the list of property values.
     */
    public void setDocxJustify( final String justify)
    {
        // Matching is exact and case-sensitive, and a null justify throws NullPointerException.
        // 'a' has no named constant. Any unknown string is traced and becomes left.
        if (justify.equals( "left"))
            setValue( ALIGN_HORZ_LEFT);
        else if (justify.equals( "center"))
            setValue( ALIGN_HORZ_CENTER);
        else if (justify.equals( "right"))
            setValue( ALIGN_HORZ_RIGHT);
        else if (justify.equals( "both"))
            setValue( ALIGN_HORZ_BOTH);
        else if (justify.equals( "absolute"))
            setValue( 'a');
        else if (justify.equals( "distribute"))
            setValue( ALIGN_HORZ_DISTRIBUTE);
        else if (justify.equals( "highKashida"))
            setValue( ALIGN_HORZ_HIGH_KASHIDA);
        else if (justify.equals( "lowKashida"))
            setValue( ALIGN_HORZ_LOW_KASHIDA);
        else if (justify.equals( "mediumKashida"))
            setValue( ALIGN_HORZ_MEDIUM_KASHIDA);
        else if (justify.equals( "numTab"))
            setValue( ALIGN_HORZ_NUM_TAB);
        else if (justify.equals( "thaiDistribute"))
            setValue( ALIGN_HORZ_THAI_DISTRIBUTE);
        else
            {
            DebugTrace.trace();
            setValue( ALIGN_HORZ_LEFT);
            }
    }

    /**
     * Gets the current justification parameters of this paragraph.
     *
     * @return String One of the set justification parameters.
     */
    public String getDocxJustify()
    {
        // The mapping does not round-trip for every value. Center continuous is written as
        // "center", fill as "distribute", and general or any other value as "left".
        switch (getValue())
            {
            case ALIGN_HORZ_LEFT :
                return "left";
            case ALIGN_HORZ_RIGHT :
                return "right";
            case ALIGN_HORZ_CENTER:
            case ALIGN_HORZ_CENTER_CONTINUOUS:
                return "center";
            case ALIGN_HORZ_BOTH :
                return "both";
            case 'a':
                return "absolute";
            case ALIGN_HORZ_DISTRIBUTE:
            case ALIGN_HORZ_FILL:
                return "distribute";
            case ALIGN_HORZ_HIGH_KASHIDA:
                return "highKashida";
            case ALIGN_HORZ_LOW_KASHIDA:
                return "lowKashida";
            case ALIGN_HORZ_MEDIUM_KASHIDA:
                return "mediumKashida";
            case ALIGN_HORZ_NUM_TAB :
                return "numTab";
            case ALIGN_HORZ_THAI_DISTRIBUTE:
                return "thaiDistribute";
            default:
                return "left";
            }
    }

    /**
     * Sets the current justification parameters of this paragraph.  Values may include
     * <ul>
     * <li>general
     * <li>left (Left Justify)
     * <li>center (Center Justify)
     * <li>right (Right Justify)
     * <li>fill
     * <li>justify (Full Justification)
     * <li>centerContinuous (allows for center justification of text outside of the table cell)
     * <li>distributed
     * </ul>
     *
     * @param justify Insert the justification string into the list of property values.
     */
    public void setXlsxJustify( final String justify)
    {
        // Only the eight Xlsx names are accepted; unknown strings are traced and become general,
        // not left as in setDocxJustify.
        if (justify.equals( "general"))
            setValue( ALIGN_HORZ_GENERAL);
        else if (justify.equals( "left"))
            setValue( ALIGN_HORZ_LEFT);
        else if (justify.equals( "center"))
            setValue( ALIGN_HORZ_CENTER);
        else if (justify.equals( "right"))
            setValue( ALIGN_HORZ_RIGHT);
        else if (justify.equals( "centerContinuous"))
            setValue( ALIGN_HORZ_CENTER_CONTINUOUS);
        else if (justify.equals( "distributed"))
            setValue( ALIGN_HORZ_DISTRIBUTE);
        else if (justify.equals( "fill"))
            setValue( ALIGN_HORZ_FILL);
        else if (justify.equals( "justify"))
            setValue( ALIGN_HORZ_BOTH);
        else
            {
            DebugTrace.trace();
            setValue( ALIGN_HORZ_GENERAL);
            }
    }

    /**
     * Gets the current justification parameters of this paragraph.
     *
     * @return String One of the set justification parameters.
     */
    public String getXlsxJustify()
    {
        // Values with no Xlsx name, such as 'a', the kashida values, numTab and thaiDistribute,
        // are all written as "general".
        switch (getValue())
            {
            case ALIGN_HORZ_GENERAL:
                return "general";
            case ALIGN_HORZ_LEFT :
                return "left";
            case ALIGN_HORZ_RIGHT :
                return "right";
            case ALIGN_HORZ_CENTER:
                return "center";
            case ALIGN_HORZ_CENTER_CONTINUOUS:
                return "centerContinuous";
            case ALIGN_HORZ_BOTH :
                return "justify";
            case ALIGN_HORZ_DISTRIBUTE:
                return "distributed";
            case ALIGN_HORZ_FILL:
                return "fill";
            default:
                return "general";
            }
    }
}
