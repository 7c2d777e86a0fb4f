/*
 * Wraps an HSSFCellStyle created by WorkbookWrapper.createCellStyleWrapper and exposes paired
 * getters and setters for alignment, borders, border colours, fill, font and data format. Values
 * are POI's short codes: border fields hold style codes, colour fields hold palette indexes, and
 * font and format are workbook indexes. The wrapper stores no state of its own, so each change
 * goes straight into the shared style, and every cell that uses the style sees it.
 */
package excel;

import base.TypedHolder;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;

public final class CellStyleWrapper extends TypedHolder {
    public CellStyleWrapper(Object obj) {
        this.checkType(obj, HSSFCellStyle.class);
        this.setValue(obj);
    }

    private HSSFCellStyle getCellStyle() {
        return (HSSFCellStyle) this.getValue();
    }

    public short getAlignmentValue() {
        return this.getCellStyle().getAlignment();
    }

    /**
     * Border getters return line-style codes, while the border colour getters below return palette
     * indexes such as those set with PaletteWrapper.setColorAtIndex2.
     */
    public short getBorderLeft2() {
        return this.getCellStyle().getBorderLeft();
    }

    public short getBorderTop2() {
        return this.getCellStyle().getBorderTop();
    }

    public short getBorderBottom2() {
        return this.getCellStyle().getBorderBottom();
    }

    public short getBorderRight2() {
        return this.getCellStyle().getBorderRight();
    }

    public short getLeftBorderColor2() {
        return this.getCellStyle().getLeftBorderColor();
    }

    public short getRightBorderColor2() {
        return this.getCellStyle().getRightBorderColor();
    }

    public short getBottomBorderColor2() {
        return this.getCellStyle().getBottomBorderColor();
    }

    public short getTopBorderColor2() {
        return this.getCellStyle().getTopBorderColor();
    }

    /**
     * With a solid fill the foreground colour is the one shown, and the background colour shows
     * only through patterned fills.
     */
    public short getFillForegroundColor2() {
        return this.getCellStyle().getFillForegroundColor();
    }

    public short getFillBackgroundColor2() {
        return this.getCellStyle().getFillBackgroundColor();
    }

    public short getFillPattern2() {
        return this.getCellStyle().getFillPattern();
    }

    /**
     * Matches FontWrapper.getIndex of the font given to setFont2.
     */
    public short getFontIndex2() {
        return this.getCellStyle().getFontIndex();
    }
    public short getVerticalAlignment2() {
        return this.getCellStyle().getVerticalAlignment();
    }

    /**
     * An index obtained from DataFormatWrapper.getFormatIndex, e.g. for "0.00".
     */
    public short getDataFormat2() {
        return this.getCellStyle().getDataFormat();
    }



    public void setAlignment2(short align) {
        this.getCellStyle().setAlignment(align);
    }

    public void setBorderLeft2(short border) {
        this.getCellStyle().setBorderLeft(border);
    }

    public void setBorderRight2(short border) {
        this.getCellStyle().setBorderRight(border);
    }

    public void setBorderBottom2(short border) {
        this.getCellStyle().setBorderBottom(border);
    }

    public void setBorderTop2(short border) {
        this.getCellStyle().setBorderTop(border);
    }

    public void setLeftBorderColor2(short color) {
        this.getCellStyle().setLeftBorderColor(color);
    }

    public void setRightBorderColor2(short color) {
        this.getCellStyle().setRightBorderColor(color);
    }

    public void setBottomBorderColor2(short color) {
        this.getCellStyle().setBottomBorderColor(color);
    }

    public void setTopBorderColor2(short color) {
        this.getCellStyle().setTopBorderColor(color);
    }

    public void setFillBackgroundColor2(short color) {
        this.getCellStyle().setFillBackgroundColor(color);
    }

    public void setFillForegroundColor2(short color) {
        this.getCellStyle().setFillForegroundColor(color);
    }

    /**
     * The argument is a pattern code that goes to setFillPattern, despite its name.
     */
    public void setFillPattern2(short color) {
        this.getCellStyle().setFillPattern(color);
    }

    /**
     * The style keeps the font by its workbook index, so the font should come from the same
     * workbook, e.g. via WorkbookWrapper.createFontWrapper.
     */
    public void setFont2(FontWrapper fontWrapper) {
        this.getCellStyle().setFont((HSSFFont)fontWrapper.getValue());
    }

    public void setVerticalAlignment2(short align) {
        this.getCellStyle().setVerticalAlignment(align);
    }

    /**
     * Takes the index from DataFormatWrapper.getFormatIndex; a date cell needs a date format here
     * to display as a date.
     */
    public void setDataFormat2(short format) {
        this.getCellStyle().setDataFormat(format);
    }
}
