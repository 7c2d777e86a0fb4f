/*
 * Sets how one workbook font made by WorkbookWrapper.createFont2 looks; cell styles and rich-text
 * runs use the font only through the index that getIndex returns.
 */
package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HSSFFont;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFFont class.
 */
public class FontWrapper extends ValueHolder {

    /**
     * Constructor.
     * @param hssfFontWrapper a set <code>HSSFFont</code> instance.
     */
    public FontWrapper(Object hssfFontWrapper) {
        checkType(hssfFontWrapper, HSSFFont.class);
        setValue(hssfFontWrapper);
    }

    public void setBoldWeight(short boldWeight) {
        // POI 3.17 keeps only bold or not: weights from 700 (bold) up are bold.
        getFont().setBold(boldWeight >= 700);
    }

    public void setColor2(short color) {
        getFont().setColor(color);
    }

    /**
     * The height is in twentieths of a point, so 240 gives a 12-point font.
     */
    public void setFontHeight2(short fontHeight) {
        getFont().setFontHeight(fontHeight);
    }

    public void setItalic2(boolean italic) {
        getFont().setItalic(italic);
    }

    public void setStrikeout2(boolean strikeout) {
        getFont().setStrikeout(strikeout);
    }

    /**
     * The offset is POI's code for normal, superscript or subscript, which is 0, 1 or 2.
     */
    public void setTypeOffset2(short offset) {
        getFont().setTypeOffset(offset);
    }

    public void setUnderline2(byte underline) {
        getFont().setUnderline(underline);
    }

    public void setFontName2(String name) {
        getFont().setFontName(name);
    }

    /**
     * CellStyleWrapper.setFont2 stores this index and RichTextWrapper.applyFont passes it on.
     */
    public short getIndex() {
        return getFont().getIndex();
    }

    private HSSFFont getFont() {
        return (HSSFFont) getValue();
    }
}
