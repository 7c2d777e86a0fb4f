/*
 * Writes values, formulas, types and styles into one HSSF cell made by RowWrapper.newCell, casting
 * the POI objects held by the style and rich-text wrappers before handing them on.
 */
package app.poi.wrap;

import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.ss.usermodel.RichTextString;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFCell class.
 */
public class CellWrapper extends ValueHolder {

    /**
     * Constructor.
     * @param hssfCellWrapper a set <code>HSSFCell</code> instance. 
     */
    public CellWrapper(Object hssfCellWrapper) {
        checkType(hssfCellWrapper, HSSFCell.class);
        setValue(hssfCellWrapper);
    }
    
    /**
     * The style should come from createCellStyle2 on the workbook that owns this cell.
     */
    public void setCellStyle2(CellStyleWrapper cellStyleWrapper) {
        getCell().setCellStyle((HSSFCellStyle)cellStyleWrapper.getValue());
    }

    public void setCellType2(int type) {
        getCell().setCellType(type);
    }

    /**
     * The formula is given without a leading equals sign, for example SUM(A1:A3).
     */
    public void setCellFormula2(String formula) {
        getCell().setCellFormula(formula);
    }

    /**
     * Excel stores a date as a number, so the cell needs a style with a date format to display it
     * as one.
     */
    public void setCellValue2(Date date) {
        getCell().setCellValue(date);
    }

    public void setRichTextValue(RichTextWrapper richTextWrapper) {
        getCell().setCellValue((RichTextString)richTextWrapper.getValue());
    }

    public void setNumericValue(double value) {
        getCell().setCellValue(value);
    }

    public int getCellTypeCode() {
        return getCell().getCellType();
    }

    private HSSFCell getCell() {
        return (HSSFCell) getValue();
    }
}
