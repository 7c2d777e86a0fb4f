/*
 * Holds a new HSSF rich text string built from the given text, for use with
 * CellWrapper.setCellValue4; getLength reports that string's length in characters.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;

import app.attribute.AttributeHolder;

public class RichText extends AttributeHolder {
    public RichText(String string) {
        setValue(new HSSFRichTextString(string));
    }

    private HSSFRichTextString getRichText() {
        return (HSSFRichTextString) getValue();
    }

    public int getLength() {
        return getRichText().length();
    }
}
