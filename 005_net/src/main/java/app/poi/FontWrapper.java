/*
 * Wraps an HSSF font made or found by WorkbookWrapper and sets its weight, colour, height, style
 * flags, name and offset; each method casts the value stored by the constructor back to HSSFFont.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HSSFFont;

import app.attribute.AttributeHolder;

public class FontWrapper extends AttributeHolder {
    public FontWrapper(Object font) {
        checkType(font, HSSFFont.class);
        setValue(font);
    }

    private HSSFFont getFont() {
        return (HSSFFont) getValue();
    }

    /**
     * Example: 400 leaves the font normal, while 700 or 800 makes it bold;
     * WorkbookWrapper.findFont2 uses the same cut-off.
     */
    public void setBoldWeight(short boldweight) {
        // POI keeps only bold or normal: a weight from bold (700) up is bold.
        getFont().setBold(boldweight >= 700);
    }

    public void setColor2(short color) {
        getFont().setColor(color);
    }

    public void setFontHeight2(short fontHeight) {
        // The height is in twentieths of a point, so 240 gives a 12-point font.
        getFont().setFontHeight(fontHeight);
    }

    public void setItalic2(boolean italic) {
        getFont().setItalic(italic);
    }

    public void setStrikeout2(boolean strikeout) {
        getFont().setStrikeout(strikeout);
    }

    public void setTypeOffset2(short offset) {
        getFont().setTypeOffset(offset);
    }

    public void setUnderline2(byte underline) {
        getFont().setUnderline(underline);
    }

    public void setFontName2(String name) {
        getFont().setFontName(name);
    }

    public short getIndex() {
        return getFont().getIndex();
    }
}
