package net.evsavo.document;

import net.evsavo.env.Checks;

/**
 * Vertical alignment, with conversions to and from DOCX and XLSX values.
 */
public class VertAlignProperty extends AlignProperty {

    /** Align vertically to top. DOCX "top", XLSX "top". */
    public final static char ALIGN_VERT_TOP='t';
    /** Align vertically to center. DOCX "center", XLSX "center". */
    public final static char ALIGN_VERT_CENTER='c';
    /** Align vertically to bottom. DOCX "bottom", XLSX "bottom". */
    public final static char ALIGN_VERT_BOTTOM='b';
    /** Align vertically to both top and bottom. DOCX "both", XLSX "justify". */
    public final static char ALIGN_VERT_BOTH='j';
    /** Align vertically distributed. XLSX "distributed". */
    public final static char ALIGN_VERT_DISTRIBUTE='d';
    /** Align vertically to absolute top. DOCX "absolute". */
    public final static char ALIGN_VERT_ABSOLUTE='a';

    /**
     * default constructor, defaults to top.
     */
    public VertAlignProperty() {
        // Top is the default here and in reset, and the fallback for unknown strings.
        super(ALIGN_VERT_TOP);
    }

    /**
     * Constructor.
     *
     * @param align The align
     */
    public VertAlignProperty(char align) {
        super(align);
    }

    /**
     * Constructor.
     * @param val Value
     */
    public VertAlignProperty(VertAlignProperty val) {
        super(val);
    }

    /**
     * Reset the property to it's default setting.
     */
    public void reset(){
        // Restores the same top default the no-argument constructor uses.
        super.reset();
        setValueNoDirty(ALIGN_VERT_TOP);
    }

    /**
     * Set the vert justify from DOCX consts.
     * @param align The DOCX value.
     */
    public void setDocxVertAlign(final String align) {
        // Matching is case-sensitive, and a null align throws NullPointerException. "distributed"
        // is an XLSX-only value, so in DOCX it goes to the else branch.
        if (align.equals("top"))            setValue(ALIGN_VERT_TOP);
        else if (align.equals("center"))    setValue(ALIGN_VERT_CENTER);
        else if (align.equals("bottom"))    setValue(ALIGN_VERT_BOTTOM);
        else if (align.equals("both"))      setValue(ALIGN_VERT_BOTH);
        else if (align.equals("absolute"))  setValue(ALIGN_VERT_ABSOLUTE);
        else {
            // Any unrecognized string ends up as top, after the trap call.
            Checks.trap();
            setValue(ALIGN_VERT_TOP);
        }

    }

    /**
     * Get the vert justify as DOCX consts.
     * @return  The vert justify as DOCX consts.
     */
    public String getDocxJustify() {
        // ALIGN_VERT_DISTRIBUTE has no DOCX value and falls to the default, so it is written as
        // "top".
        switch (getValue()) {
            case ALIGN_VERT_TOP:
                return "top";
            case ALIGN_VERT_CENTER:
                return "center";
            case ALIGN_VERT_BOTTOM:
                return "bottom";
            case ALIGN_VERT_BOTH:
                return "both";
            case ALIGN_VERT_ABSOLUTE:
                return "absolute";

            default:
                Checks.trap();
                return "top";
        }
    }

    /**
     * Set the vert justify from XLSX consts.
     * @param align The XLSX value.
     */
    public void setXlsxVertAlign(final String align) {
        // ALIGN_VERT_BOTH reads XLSX "justify" and DOCX "both", so a value read from one format is
        // written correctly to the other.
        if (align.equals("top"))            setValue(ALIGN_VERT_TOP);
        else if (align.equals("center"))    setValue(ALIGN_VERT_CENTER);
        else if (align.equals("bottom"))    setValue(ALIGN_VERT_BOTTOM);
        else if (align.equals("justify"))   setValue(ALIGN_VERT_BOTH);
        else if (align.equals("distributed"))  setValue(ALIGN_VERT_DISTRIBUTE);
        else {
            Checks.trap();
            setValue(ALIGN_VERT_TOP);
        }
    }

    /**
     * Get the vert justify as XLSX consts.
     * @return  The vert justify as XLSX consts.
     */
    public String getXlsxJustify() {
        // ALIGN_VERT_ABSOLUTE has no XLSX value and falls to the default, so it is written as
        // "top".
        switch (getValue()) {
            case ALIGN_VERT_TOP:
                return "top";
            case ALIGN_VERT_CENTER:
                return "center";
            case ALIGN_VERT_BOTTOM:
                return "bottom";
            case ALIGN_VERT_BOTH:
                return "justify";
            case ALIGN_VERT_DISTRIBUTE:
                return "distributed";

            default:
                Checks.trap();
                return "top";
        }
    }
}
