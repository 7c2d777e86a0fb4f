/*
 * Exposes one HSSF cell style through short codes, and a cell picks the style up through
 * CellWrapper.setCellStyle2. The setters turn alignment, border and fill-pattern codes into POI
 * enums, and the getters return the numeric codes, so a value that is read can be written back
 * unchanged. Colors are palette indexes, the font comes from a FontWrapper, and the data format is
 * an index from DataFormatWrapper.getFormatIndex.
 */
package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFCellStyle class.
 */
public final class CellStyleWrapper extends ValueHolder {

    /**
     * Constructor.
     * @param hssfCellStyleWrapper a set <code>HSSFCellStyle</code> instance. 
     */
    public CellStyleWrapper(Object hssfCellStyleWrapper) {
        checkType(hssfCellStyleWrapper, HSSFCellStyle.class);
        setValue(hssfCellStyleWrapper);
    }

    public short getHorizontalAlignment() {
        return getCellStyle().getAlignment();
    }

    public short getBorderLeft2() {
        return getCellStyle().getBorderLeft();
    }

    public short getBorderTop2() {
        return getCellStyle().getBorderTop();
    }

    public short getBorderBottom2() {
        return getCellStyle().getBorderBottom();
    }

    public short getBorderRight2() {
        return getCellStyle().getBorderRight();
    }

    public short getLeftBorderColor2() {
        return getCellStyle().getLeftBorderColor();
    }

    public short getRightBorderColor2() {
        return getCellStyle().getRightBorderColor();
    }

    public short getBottomBorderColor2() {
        return getCellStyle().getBottomBorderColor();
    }

    public short getTopBorderColor2() {
        return getCellStyle().getTopBorderColor();
    }

    public short getFillForegroundColor2() {
        return getCellStyle().getFillForegroundColor();
    }

    public short getFillBackgroundColor2() {
        return getCellStyle().getFillBackgroundColor();
    }

    public short getFillPattern2() {
        return getCellStyle().getFillPattern();
    }

    public short getFontIndex2() {
        return getCellStyle().getFontIndex();
    }

    public short getVerticalAlignment2() {
        return getCellStyle().getVerticalAlignment();
    }

    public short getDataFormat2() {
        return getCellStyle().getDataFormat();
    }

    /**
     * The code is an ordinal of POI's HorizontalAlignment, for example 2 gives CENTER and 0 gives
     * GENERAL.
     */
    public void setHorizontalAlignment(short alignment) {
        getCellStyle().setAlignment(org.apache.poi.ss.usermodel.HorizontalAlignment.forInt(alignment));
    }

    /**
     * Takes a POI BorderStyle code, for example 1 gives a thin border and 0 none; the other three
     * border setters work the same way.
     */
    public void setBorderLeft2(short alignment) {
        getCellStyle().setBorderLeft(org.apache.poi.ss.usermodel.BorderStyle.valueOf(alignment));
    }

    public void setBorderRight2(short alignment) {
        getCellStyle().setBorderRight(org.apache.poi.ss.usermodel.BorderStyle.valueOf(alignment));
    }

    public void setBorderBottom2(short alignment) {
        getCellStyle().setBorderBottom(org.apache.poi.ss.usermodel.BorderStyle.valueOf(alignment));
    }

    public void setBorderTop2(short border) {
        getCellStyle().setBorderTop(org.apache.poi.ss.usermodel.BorderStyle.valueOf(border));
    }

    /**
     * Border and fill colors are palette indexes, such as ColorWrapper.getIndex returns.
     */
    public void setLeftBorderColor2(short color) {
        getCellStyle().setLeftBorderColor(color);
    }

    public void setRightBorderColor2(short color) {
        getCellStyle().setRightBorderColor(color);
    }

    public void setBottomBorderColor2(short color) {
        getCellStyle().setBottomBorderColor(color);
    }

    public void setTopBorderColor2(short color) {
        getCellStyle().setTopBorderColor(color);
    }

    /**
     * With the solid fill pattern the cell shows the foreground color, so setting only the
     * background does not color a cell.
     */
    public void setFillBackgroundColor2(short bg) {
        getCellStyle().setFillBackgroundColor(bg);
    }

    public void setFillForegroundColor2(short bg) {
        getCellStyle().setFillForegroundColor(bg);
    }

    /**
     * The code is an ordinal of POI's FillPatternType, where 0 is no fill and 1 is a solid
     * foreground.
     */
    public void setFillPattern2(short fp) {
        getCellStyle().setFillPattern(org.apache.poi.ss.usermodel.FillPatternType.forInt(fp));
    }

    /**
     * Only the font's index is kept, so the font should come from createFont2 or findFont2 on the
     * same workbook.
     */
    public void setFont2(FontWrapper font) {
        getCellStyle().setFont((HSSFFont) font.getValue());
    }

    public void setVerticalAlignment2(short verticalAlignment) {
        getCellStyle().setVerticalAlignment(org.apache.poi.ss.usermodel.VerticalAlignment.forInt(verticalAlignment));
    }

    /**
     * A date stored with CellWrapper.setCellValue2 shows as a date only once its style carries a
     * date format.
     */
    public void setDataFormat2(short format) {
        getCellStyle().setDataFormat(format);
    }

    private HSSFCellStyle getCellStyle() {
        return (HSSFCellStyle) getValue();
    }
}
