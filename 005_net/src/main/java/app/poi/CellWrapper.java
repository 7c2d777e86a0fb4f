/*
 * Wraps a POI HSSF cell and forwards style, type, formula and value changes to it. The constructor
 * checks the object against HSSFCell before storing it. Style and rich text arguments are
 * unwrapped here, so their stored values must be an HSSFCellStyle and a RichTextString.
 */
package app.poi;

import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.ss.usermodel.RichTextString;

import app.attribute.AttributeHolder;

public class CellWrapper extends AttributeHolder {
    public CellWrapper(Object newCell) {
        checkType(newCell, HSSFCell.class);
        setValue(newCell);
    }

    private HSSFCell getCell() {
        return (HSSFCell) getValue();
    }

    public void setCellStyle2(CellStyleWrapper cellStyle) {
        getCell().setCellStyle((HSSFCellStyle) cellStyle.getValue());
    }

    public void setCellType2(int poiType) {
        getCell().setCellType(poiType);
    }

    public void setCellFormula2(String pd) {
        getCell().setCellFormula(pd);
    }

    public void setCellValue3(Date dateValue) {
        getCell().setCellValue(dateValue);
    }

    public void setCellValue4(RichText richValue) {
        getCell().setCellValue((RichTextString) richValue.getValue());
    }

    public void setCellValue2(double dValue) {
        getCell().setCellValue(dValue);
    }

    public int getCellType2() {
        return getCell().getCellType();
    }
}
