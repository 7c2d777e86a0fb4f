package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFRichTextString class.
 */
public class RichTextWrapper extends ValueHolder {

    /**
     * Only constructor.
     */
    public RichTextWrapper(String str) {
        // Wraps the plain string with no formatting runs.
        setValue(new HSSFRichTextString(str));
    }

    public int getLength() {
        // The length of the wrapped string in characters.
        return richText().length();
    }

    public void applyFont(int start, int end, FontWrapper font) {
        // The font is the workbook's, from FontWrapper, over the characters start to end.
        richText().applyFont(start, end, font.getIndex());
    }

    private HSSFRichTextString richText() {
        return (HSSFRichTextString) getValue();
    }
}
