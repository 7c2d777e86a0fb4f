/*
 * Builds an HSSFRichTextString from a plain string, which CellWrapper.setRichTextValue unwraps,
 * and reports its character length.
 */
package excel;

import base.TypedHolder;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;

public class RichText extends TypedHolder {
    public RichText(String string) {
        this.setValue(new HSSFRichTextString(string));
    }

    private HSSFRichTextString getRichText() {
        return (HSSFRichTextString) this.getValue();
    }

    public int getLength() {
        return this.getRichText().length();
    }
}
