/*
 * Stores a vertical alignment as a one-character code kept by AlignProperty, and converts it to
 * and from two text vocabularies, one read and written by the Docx methods and one by the Xlsx
 * methods. The two vocabularies overlap only in part. "both" (docx) and "justify" (xlsx) map to
 * the same code, but "absolute" exists only on the docx side and "distributed" only on the xlsx
 * side. Any string or code a side does not know is traced and treated as top, so a value can come
 * back as "top" after a round trip through the other vocabulary.
 */
package net.evsavo.document;

import net.evsavo.env.DebugTrace;

public class VertAlignProperty extends AlignProperty{
    /**
      Top.
     */
    public static final char ALIGN_VERT_TOP = 't';
    /**
      True cell center.
     */
    public static final char ALIGN_VERT_CENTER = 'c';
    /**
      Bottom of the cell.
     */
    public static final char ALIGN_VERT_BOTTOM = 'b';
    /**
      Justified.
     */
    public static final char ALIGN_VERT_BOTH = 'j';
    /**
      Distributed.
     */
    public static final char ALIGN_VERT_DISTRIBUTE = 'd';
    /**
      Absolute.
     */
    public static final char ALIGN_VERT_ABSOLUTE = 'a';

    /**
      Construct property as VertAlign.Top.
     */
    public VertAlignProperty(){
        // A new property starts at top, the same value that reset goes back to.
        super(VertAlignProperty.ALIGN_VERT_TOP);
    }

    /**
      Construct property with the given value.
     */
    public VertAlignProperty(char val){
        super(val);
    }

    /**
      Copy constructor.
     */
    public VertAlignProperty(final VertAlignProperty copy){
        super(copy);
    }

    /**
    Reset the property 'value' so it no longer exists.
     */
    @Override
    public void reset(){
        super.reset();
        // Once super.reset has run, the value is put back to top with setValueNoDirty instead of
        // setValue.
        this.setValueNoDirty(VertAlignProperty.ALIGN_VERT_TOP);
    }

    public void setDocxVertAlign(final String val){
        // Matching is exact and case-sensitive, and a null string throws NullPointerException. For
        // example, "Center" and "distributed" are not matched here and fall through to the last
        // branch.
        if (val.equals("top"))
            setValue(VertAlignProperty.ALIGN_VERT_TOP);
        else
            if (val.equals("center"))
                setValue(VertAlignProperty.ALIGN_VERT_CENTER);
            else
                if (val.equals("bottom"))
                    setValue(VertAlignProperty.ALIGN_VERT_BOTTOM);
                else
                    if (val.equals("both"))
                        setValue(VertAlignProperty.ALIGN_VERT_BOTH);
                    else
                        if (val.equals("absolute"))
                            setValue(VertAlignProperty.ALIGN_VERT_ABSOLUTE);
                        else{
                            // An unknown string is traced and still stored as top through
                            // setValue, so the property ends up holding a value instead of keeping
                            // its old one.
                            DebugTrace.trace();
                            setValue(VertAlignProperty.ALIGN_VERT_TOP);
                        }
    }

    public String getDocxJustify(){
        String ret;
        // ALIGN_VERT_DISTRIBUTE has no string in this vocabulary. A value read by
        // setXlsxVertAlign("distributed") is therefore written here as "top" by the default
        // branch.
        switch (this.getValue()){
            case ALIGN_VERT_TOP:
                ret = "top";
                break;
            case ALIGN_VERT_CENTER:
                ret = "center";
                break;
            case ALIGN_VERT_BOTTOM:
                ret = "bottom";
                break;
            case ALIGN_VERT_BOTH:
                ret = "both";
                break;
            case ALIGN_VERT_ABSOLUTE:
                ret = "absolute";
                break;
            default:
                DebugTrace.trace();
                ret = "top";
                break;
        }
        return ret;
    }

    public void setXlsxVertAlign(final String val){
        // "justify" maps to ALIGN_VERT_BOTH, the same code that docx "both" gives. A docx "both"
        // that is read in is written out by getXlsxJustify as "justify".
        if (val.equals("top"))
            setValue(VertAlignProperty.ALIGN_VERT_TOP);
        else
            if (val.equals("center"))
                setValue(VertAlignProperty.ALIGN_VERT_CENTER);
            else
                if (val.equals("bottom"))
                    setValue(VertAlignProperty.ALIGN_VERT_BOTTOM);
                else
                    if (val.equals("justify"))
                        setValue(VertAlignProperty.ALIGN_VERT_BOTH);
                    else
                        if (val.equals("distributed"))
                            setValue(VertAlignProperty.ALIGN_VERT_DISTRIBUTE);
                        else{
                            DebugTrace.trace();
                            setValue(VertAlignProperty.ALIGN_VERT_TOP);
                        }
    }

    public String getXlsxJustify(){
        String ret;
        // ALIGN_VERT_ABSOLUTE has no string here. A value read by setDocxVertAlign("absolute")
        // reaches the default branch, which traces it and returns "top".
        switch (this.getValue()){
            case ALIGN_VERT_TOP:
                ret = "top";
                break;
            case ALIGN_VERT_CENTER:
                ret = "center";
                break;
            case ALIGN_VERT_BOTTOM:
                ret = "bottom";
                break;
            case ALIGN_VERT_DISTRIBUTE:
                ret = "distributed";
                break;
            case ALIGN_VERT_BOTH:
                ret = "justify";
                break;
            default:
                DebugTrace.trace();
                ret = "top";
                break;
        }
        return ret;
    }
}
