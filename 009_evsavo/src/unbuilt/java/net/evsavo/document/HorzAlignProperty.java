package net.evsavo.document;

import net.evsavo.document.model.AlignPropertyData;
import net.evsavo.env.Diagnostics;

/**
 * A property that represents the horizontal alignment of content on a page.
 */
public final class HorzAlignProperty extends AlignProperty {

    /**
     * The alignment is inherited from the application. <align w:val="general"/>
     */
    public static final char GENERAL = '*';
    /**
     * The contents are stretched to fill available space.
     */
    public static final char JUSTIFY = 'j';
    /**
     * The contents of this element are centered horizontally within the parent object.
     */
    public static final char CENTER = 'c';
    /**
     * The contents of this element are centered horizontally across continuous cells.
     */
    public static final char CENTER_CONTINUOUS = 'x';
    /**
     * The contents of this element are horizontally distributed between the margins within the parent object.
     */
    public static final char DISTRIBUTE = 'd';
    /**
     * The contents of this element fill the available space.
     */
    public static final char FILL = 'f';
	/**
	 * The codes must be distinct, because toName and the other methods switch on them.
	 */
	public static final char HIGH_KASHIDA = 'h';
    public static final char LEFT = 'l';
	public static final char LOW_KASHIDA = 'k';
	public static final char MEDIUM_KASHIDA = 'm';
	public static final char NUM_TAB = 'n';
    /**
     * The contents of this element are aligned right within the parent object.
     */
    public static final char RIGHT = 'r';
	public static final char THAI_DISTRIBUTE = 'z';
    /** The inside margin. */
    public static final char INSIDE = 'i';
    /** The outside margin. */
    public static final char OUTSIDE = 'o';

    /**
     * The general alignment property: GENERAL_ALIGN
     */
    public static final HorzAlignProperty GENERAL_ALIGN = new HorzAlignProperty(GENERAL);

    /**
     * Constructs a HorzAlignProperty with a specific alignment.
     *
     * @param align The specific alignment option.
     */
    public HorzAlignProperty(char align) {
        super(align);
    }

    /**
     * Returns true if the alignment stretches the content across the line.
     *
     * @return true for justify, distribute and the kashida alignments.
     */
    public boolean isStretch() {
        // FILL and THAI_DISTRIBUTE do not count as stretched alignments here.
        return value == JUSTIFY || value == DISTRIBUTE || value == HIGH_KASHIDA || value == LOW_KASHIDA || value == MEDIUM_KASHIDA;
    }

    /**
     * Translate a align parameter.
     * @param name name of the align statement
     * @return the alignment character; left if the name is not recognized
     */
    public static char parseAlign(String name) {
        // name must not be null. 'a' has no named constant, and the 'i' and 'o' returns equal
        // INSIDE and OUTSIDE. An unrecognised name reaches Diagnostics.trap() and then falls back
        // to LEFT.
        if (name.equals("left"))
            return LEFT;
        else if (name.equals("center"))
            return CENTER;
        else if (name.equals("right"))
            return RIGHT;
        else if (name.equals("both"))
            return JUSTIFY;
        else if (name.equals("absolute"))
            return 'a';
		else if (name.equals("general"))
			return GENERAL;

        else if (name.equals("inside"))
            return 'i';
        else if (name.equals("outside"))
            return 'o';

		else if (name.equals("centerContinuous"))
			return CENTER_CONTINUOUS;
		else if (name.equals("distribute"))
			return DISTRIBUTE;
		else if (name.equals("highKashida"))
			return HIGH_KASHIDA;
		else if (name.equals("lowKashida"))
			return LOW_KASHIDA;
		else if (name.equals("mediumKashida"))
			return MEDIUM_KASHIDA;
		else if (name.equals("numTab"))
			return NUM_TAB;
		else if (name.equals("thaiDistribute"))
			return THAI_DISTRIBUTE;

        else {
            Diagnostics.trap();
        }

        return LEFT;
    }

    /**
     * Get the align parameter name for this property.
     * value: a - absolute, l - left, c - center, r - right, j - both
     * @return value: "absolute", "left", "center", "right", "both"
     */
    public String toName() {
        // This is lossy. GENERAL gives "left" and FILL gives "distribute", so parsing the name
        // back does not restore GENERAL or FILL.
        switch (value) {
            case CENTER_CONTINUOUS:
                return "centerContinuous";
            case GENERAL:
            case LEFT:
                return "left";
            case CENTER:
                return "center";
            case FILL:
            case DISTRIBUTE:
                return "distribute";
            case HIGH_KASHIDA:
                return "highKashida";
            case INSIDE:
                return "inside";
            case LOW_KASHIDA:
                return "lowKashida";
            case MEDIUM_KASHIDA:
                return "mediumKashida";
            case NUM_TAB:
                return "numTab";
            case OUTSIDE:
                return "outside";
            case RIGHT:
                return "right";
            case JUSTIFY:
                return "both";
            case THAI_DISTRIBUTE:
                return "thaiDistribute";
			case 'a':
				return "absolute";
            default:
                return "left";
        }
    }

    /**
     * Translate a align parameter.
     * @param name name of the align statement
     * @return the alignment character; general if the name is not recognized
     */
    public static char parseDocxAlign(String name) {
        // This uses the docx spellings: "distributed" and "justify" here, where parseAlign uses
        // "distribute" and "both". An unrecognised name traps and then falls back to GENERAL.
        if (name.equals("general"))
            return GENERAL;
        else if (name.equals("left"))
            return LEFT;
        else if (name.equals("center"))
            return CENTER;
        else if (name.equals("right"))
            return RIGHT;
        else if (name.equals("centerContinuous"))
            return CENTER_CONTINUOUS;
        else if (name.equals("distributed"))
            return DISTRIBUTE;
        else if (name.equals("fill"))
            return FILL;
        else if (name.equals("justify"))
            return JUSTIFY;
        else {
            Diagnostics.trap();
        }

        return GENERAL;
    }


    /**
     * Get the align parameter name for this docx property.
     *
     * @return the docx name of the alignment
     */
    public String toDocxName() {
        // Codes with no docx name, such as the kashida codes, INSIDE, OUTSIDE and 'a', all become
        // "general".
        switch (value) {
            case CENTER_CONTINUOUS:
                return "centerContinuous";
            case CENTER:
                return "center";
            case DISTRIBUTE:
                return "distributed";
            case FILL:
                return "fill";
            case LEFT:
                return "left";
            case RIGHT:
                return "right";
            case JUSTIFY:
                return "justify";
            case GENERAL:
            default:
                return "general";
        }
    }

    /**
     * Get the text align name for this property.
     * @return value: "justify", "left", "center", "right"
     */
    public String toSimpleName() {
        // The stretch alignments collapse to "justify", and everything else that is not center or
        // right becomes "left".
        switch (value) {
            case GENERAL:
            case LEFT:
                return "left";
            case CENTER:
                return "center";
            case FILL:
            case DISTRIBUTE:
            case JUSTIFY:
                return "justify";
            case RIGHT:
                return "right";
            default:
                return "left";
        }
    }

    /**
     * The alignment code is read from data by the superclass.
     */
    public HorzAlignProperty( AlignPropertyData data)
	{
		super( data);
	}


}
