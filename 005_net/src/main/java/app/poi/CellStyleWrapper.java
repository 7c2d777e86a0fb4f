/*
 * Wraps a POI HSSF cell style so callers can read and change its alignment, borders, border and
 * fill colours, fill pattern, font and data format as plain short codes. The constructor passes
 * the object to checkType against HSSFCellStyle and stores it with setValue, and each accessor
 * casts getValue() back to HSSFCellStyle. Getters return the numbers POI reports. The alignment,
 * border and fill pattern setters convert a number to POI's enum first. Styles come from
 * WorkbookWrapper.newCellStyle and reach cells through CellWrapper.setCellStyle2.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

import app.attribute.AttributeHolder;

public final class CellStyleWrapper extends AttributeHolder {
    public CellStyleWrapper(Object cellStyleProperties) {
        checkType(cellStyleProperties, HSSFCellStyle.class);
        setValue(cellStyleProperties);
    }

    private HSSFCellStyle getCellStyle() {
        return (HSSFCellStyle) getValue();
    }

    public short getHorizontalAlignment() {
        return getCellStyle().getAlignment();
    }

    public short getLeftBorder() {
        return getCellStyle().getBorderLeft();
    }

    public short getTopBorder() {
        return getCellStyle().getBorderTop();
    }

    public short getBottomBorder() {
        return getCellStyle().getBorderBottom();
    }

    public short getRightBorder() {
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

    public void setHorizontalAlignment(short align) {
        // The code becomes a HorizontalAlignment through forInt before it reaches the style; the
        // vertical alignment and fill pattern setters convert to their own enums the same way.
        getCellStyle().setAlignment(HorizontalAlignment.forInt(align));
    }

    public void setLeftBorder(short border) {
        // BorderStyle.valueOf reads the short as a border code, as the other three side setters
        // do, so a code read from a getter such as getLeftBorder can be written back to any side.
        getCellStyle().setBorderLeft(BorderStyle.valueOf(border));
    }

    public void setRightBorder(short border) {
        getCellStyle().setBorderRight(BorderStyle.valueOf(border));
    }

    public void setBottomBorder(short border) {
        getCellStyle().setBorderBottom(BorderStyle.valueOf(border));
    }

    public void setTopBorder(short border) {
        getCellStyle().setBorderTop(BorderStyle.valueOf(border));
    }

    public void setLeftBorderColor2(short color) {
        // Border, fill and font colours are palette indexes, not RGB values;
        // PaletteWrapper.setColorAtIndex2 changes the colour an index shows.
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

    public void setFillBackgroundColor2(short color) {
        getCellStyle().setFillBackgroundColor(color);
    }

    public void setFillForegroundColor2(short color) {
        getCellStyle().setFillForegroundColor(color);
    }

    public void setFillPattern2(short color) {
        getCellStyle().setFillPattern(FillPatternType.forInt(color));
    }

    public void setFont2(FontWrapper font) {
        // HSSF styles keep only the font's index, the value getFontIndex2 returns, so the font
        // should come from the same workbook's createFont2 or findFont2, and its value must be an
        // HSSFFont or the cast fails.
        getCellStyle().setFont((HSSFFont) font.getValue());
    }

    public void setVerticalAlignment2(short align) {
        getCellStyle().setVerticalAlignment(VerticalAlignment.forInt(align));
    }

    public void setDataFormat2(short format) {
        // The format is an index into the workbook's format table, such as one returned by
        // DataFormatWrapper.getFormatIndex.
        getCellStyle().setDataFormat(format);
    }


}
