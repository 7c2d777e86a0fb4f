/*
 * Wraps an HSSFCell made by RowWrapper.createCellWrapper and sets its style, type, formula and
 * typed values, unwrapping CellStyleWrapper and RichText to their POI objects.
 */
package excel;

import java.util.Date;

import base.TypedHolder;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.ss.usermodel.RichTextString;

public class CellWrapper extends TypedHolder {

    public CellWrapper(Object obj) {
        this.checkType(obj, HSSFCell.class);
        this.setValue(obj);
    }

    private HSSFCell getCell() {
        return (HSSFCell) this.getValue();
    }

    public void setCellStyle2(CellStyleWrapper style) {
        // The style should come from the cell's own workbook, through
        // WorkbookWrapper.createCellStyleWrapper.
        this.getCell().setCellStyle((HSSFCellStyle) style.getValue());
    }

    /**
     * An int cell type code, which getCellTypeValue reads back.
     */
    public void setCellType2(int cellType) {
        this.getCell().setCellType(cellType);
    }

    public void setCellFormula2(String formula) {
        this.getCell().setCellFormula(formula);
    }

    /**
     * Excel stores dates as numbers, so the cell shows a date only if its style carries a date
     * format.
     */
    public void setCellDate(Date value) {
        this.getCell().setCellValue(value);
    }

    public void setRichTextValue(RichText value) {
        // Unwraps the HSSFRichTextString that RichText created.
        this.getCell().setCellValue((RichTextString)value.getValue());
    }

    public void setCellNumber(double value) {
        this.getCell().setCellValue(value);
    }

    public int getCellTypeValue() {
        return this.getCell().getCellType();
    }

}
