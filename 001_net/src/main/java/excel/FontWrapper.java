/*
 * Wraps an HSSFFont that arrives as a plain Object and is checked by checkType, then forwards each
 * setter to the font through the private cast getter.
 */
package excel;

import base.TypedHolder;

import org.apache.poi.hssf.usermodel.HSSFFont;

public class FontWrapper extends TypedHolder {
    public FontWrapper(Object obj) {
        checkType(obj, HSSFFont.class);
        this.setValue(obj);
    }

    private HSSFFont getFont() {
        return (HSSFFont) this.getValue();
    }

    public void setBoldWeight(short boldWeight) {
        // Maps a numeric weight onto the boolean bold flag, so 700 or more sets bold and 400
        // clears it; the exact weight is not kept.
        this.getFont().setBold(boldWeight >= 700);
    }

    public void setColor2(short color) {
        this.getFont().setColor(color);
    }

    public void setFontHeight2(short height) {
        this.getFont().setFontHeight(height);
    }

    public void setItalic2(boolean italic) {
        this.getFont().setItalic(italic);
    }

    public void setStrikeout2(boolean strikeout) {
        this.getFont().setStrikeout(strikeout);
    }

    public void setTypeOffset2(short offset) {
        this.getFont().setTypeOffset(offset);
    }

    public void setUnderline2(byte underline) {
        this.getFont().setUnderline(underline);
    }

    public void setFontName2(String name) {
        this.getFont().setFontName(name);
    }

    /**
     * Pairs with CellStyleWrapper.getFontIndex2, which reports the index a style refers to.
     */
    public short getIndex() {
        return this.getFont().getIndex();
    }
}
