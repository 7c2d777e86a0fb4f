package net.evsavo.document;

import net.evsavo.env.Checks;

/**
 * Property holding a horizontal alignment.
 */
public class HorzAlignProperty extends AlignProperty {

    /**Align the value to the left and right margins.*/
    public static final char ALIGN_HORZ_BOTH = 'j';
    /**Align the value to the center of the available space.*/
    public static final char ALIGN_HORZ_CENTER = 'c';
    /**Left-align the value.*/
    public static final char ALIGN_HORZ_LEFT = 'l';
    /**Right-align the value.*/
    public static final char ALIGN_HORZ_RIGHT = 'r';
    /**Adjust leading and trailing white space to center the value in available space on one line.*/
    public static final char ALIGN_HORZ_CENTER_CONTINUOUS = 'o';
    /**Align the value to the left and right margins, absorbing any indents.*/
    public static final char ALIGN_HORZ_DISTRIBUTE = 'd';
    /**Fill the available space by repeating the value to the width of the cell.*/
    public static final char ALIGN_HORZ_FILL = 'f';
    /**
     * Of these undocumented values, only general is used by the xlsx mapping, where it is also the
     * fallback for unknown input and output.
     */
    public static final char ALIGN_HORZ_GENERAL = '*';
    public static final char ALIGN_HORZ_HIGH_KASHIDA = 'h';
    public static final char ALIGN_HORZ_LOW_KASHIDA = 'k';
    public static final char ALIGN_HORZ_MEDIUM_KASHIDA = 'm';
    public static final char ALIGN_HORZ_NUM_TAB = 'n';
    public static final char ALIGN_HORZ_THAI_DISTRIBUTE = 'z';

    public HorzAlignProperty() {
        super(ALIGN_HORZ_LEFT);
    }

    public HorzAlignProperty(char ch) {
        super(ch);
    }

    public HorzAlignProperty(HorzAlignProperty props) {
        super(props);
    }

    /**
     * Restores the same value the no-argument constructor uses.
     */
    public void reset() {
        super.reset();
        this.setValueNoDirty(HorzAlignProperty.ALIGN_HORZ_LEFT);
    }

    public boolean isAlignmentJustified() {
        // Both, distribute and the three kashida values count as justified. Thai distribute, fill
        // and num tab do not.
        return getValue() == HorzAlignProperty.ALIGN_HORZ_BOTH ||
        getValue() == HorzAlignProperty.ALIGN_HORZ_DISTRIBUTE ||
        getValue() == HorzAlignProperty.ALIGN_HORZ_HIGH_KASHIDA ||
        getValue() == HorzAlignProperty.ALIGN_HORZ_LOW_KASHIDA ||
        getValue() == HorzAlignProperty.ALIGN_HORZ_MEDIUM_KASHIDA;
    }

    /**
     * Set the property based on the STRING value from docx (unlike DOC where it is a byte enum).
     */
    public void setDocxJustify(String str) {
        // str must be non-null, and matching is exact and case-sensitive. "absolute" is stored as
        // 'a', which has no named constant here.
        if(str.equals("left"))
            setValue(HorzAlignProperty.ALIGN_HORZ_LEFT);
        else if(str.equals("center"))
            setValue(HorzAlignProperty.ALIGN_HORZ_CENTER);
        else if(str.equals("right"))
            setValue(HorzAlignProperty.ALIGN_HORZ_RIGHT);
        else if(str.equals("both"))
            setValue(HorzAlignProperty.ALIGN_HORZ_BOTH);
        else if(str.equals("absolute"))
            setValue('a');
        else if(str.equals("distribute"))
            setValue(HorzAlignProperty.ALIGN_HORZ_DISTRIBUTE);
        else if(str.equals("highKashida"))
            setValue(HorzAlignProperty.ALIGN_HORZ_HIGH_KASHIDA);
        else if(str.equals("lowKashida"))
            setValue(HorzAlignProperty.ALIGN_HORZ_LOW_KASHIDA);
        else if(str.equals("mediumKashida"))
            setValue(HorzAlignProperty.ALIGN_HORZ_MEDIUM_KASHIDA);
        else if(str.equals("numTab"))
            setValue(HorzAlignProperty.ALIGN_HORZ_NUM_TAB);
        else if(str.equals("thaiDistribute"))
            setValue(HorzAlignProperty.ALIGN_HORZ_THAI_DISTRIBUTE);
        else {
            // Unknown input is reported through Checks.unexpected and then stored as left, so
            // parsing continues.
            Checks.unexpected();
            setValue(HorzAlignProperty.ALIGN_HORZ_LEFT);
        }
    }

    /**
     * Get the property for docx in the STRING format (unlike DOC where it is a byte enum).
     */
    public String getDocxJustify() {
        // This is not a full round trip with setDocxJustify. Center continuous writes "center",
        // fill writes "distribute", and general or any other unmapped value writes "left".
        switch (getValue()) {
            case (HorzAlignProperty.ALIGN_HORZ_LEFT):
                return "left";
            case (HorzAlignProperty.ALIGN_HORZ_CENTER):
            case (HorzAlignProperty.ALIGN_HORZ_CENTER_CONTINUOUS): // ? not sure this is best...
                return "center";
            case (HorzAlignProperty.ALIGN_HORZ_RIGHT):
                return "right";
            case (HorzAlignProperty.ALIGN_HORZ_BOTH):
                return "both";
            case 'a':
                return "absolute";
            case (HorzAlignProperty.ALIGN_HORZ_DISTRIBUTE):
                return "distribute";

            case (HorzAlignProperty.ALIGN_HORZ_FILL):
                return "distribute";

            case (HorzAlignProperty.ALIGN_HORZ_HIGH_KASHIDA):
                return "highKashida";
            case (HorzAlignProperty.ALIGN_HORZ_LOW_KASHIDA):
                return "lowKashida";
            case (HorzAlignProperty.ALIGN_HORZ_MEDIUM_KASHIDA):
                return "mediumKashida";
            case (HorzAlignProperty.ALIGN_HORZ_NUM_TAB):
                return "numTab";
            case (HorzAlignProperty.ALIGN_HORZ_THAI_DISTRIBUTE):
                return "thaiDistribute";

            default:
                return "left";
        }
    }

    /**
     * Set the property based on the STRING value from xlsx (unlike DOC where it is a byte enum).
     */
    public void setXlsxJustify(String str) {
        // The xlsx names "distributed" and "justify" map to the same constants as the docx names
        // "distribute" and "both".
        if(str.equals("general"))
            setValue(HorzAlignProperty.ALIGN_HORZ_GENERAL);
        else if(str.equals("left"))
            setValue(HorzAlignProperty.ALIGN_HORZ_LEFT);
        else if(str.equals("center"))
            setValue(HorzAlignProperty.ALIGN_HORZ_CENTER);
        else if(str.equals("right"))
            setValue(HorzAlignProperty.ALIGN_HORZ_RIGHT);
        else if(str.equals("centerContinuous"))
            setValue(HorzAlignProperty.ALIGN_HORZ_CENTER_CONTINUOUS);
        else if(str.equals("distributed"))
            setValue(HorzAlignProperty.ALIGN_HORZ_DISTRIBUTE);
        else if(str.equals("fill"))
            setValue(HorzAlignProperty.ALIGN_HORZ_FILL);
        else if(str.equals("justify"))
            setValue(HorzAlignProperty.ALIGN_HORZ_BOTH);
        else {
            // Unknown input falls back to general here, not to left as on the docx side.
            Checks.unexpected();
            setValue(HorzAlignProperty.ALIGN_HORZ_GENERAL);
        }
    }

    /**
     * Get the property for xlsx in the STRING format (unlike DOC where it is a byte enum).
     */
    public String getXlsxJustify() {
        // Values with no xlsx name, such as the kashida values, num tab, thai distribute and 'a',
        // are written as "general".
        switch (getValue()) {
            case (HorzAlignProperty.ALIGN_HORZ_GENERAL):
                return "general";
            case (HorzAlignProperty.ALIGN_HORZ_LEFT):
                return "left";
            case (HorzAlignProperty.ALIGN_HORZ_CENTER):
                return "center";
            case (HorzAlignProperty.ALIGN_HORZ_RIGHT):
                return "right";
            case (HorzAlignProperty.ALIGN_HORZ_CENTER_CONTINUOUS):
                return "centerContinuous";
            case (HorzAlignProperty.ALIGN_HORZ_DISTRIBUTE):
                return "distributed";
            case (HorzAlignProperty.ALIGN_HORZ_FILL):
                return "fill";
            case (HorzAlignProperty.ALIGN_HORZ_BOTH):
                return "justify";
            default:
                return "general";
        }
    }

}
