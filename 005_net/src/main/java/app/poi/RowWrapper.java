/*
 * Wraps an HSSF row so callers can set its height and add cells. Each new cell is returned as a
 * CellWrapper, or as null if POI gives none.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;

import app.attribute.AttributeHolder;

public class RowWrapper extends AttributeHolder {
    public RowWrapper(Object row) {
        checkType(row, HSSFRow.class);
        setValue(row);
    }

    private HSSFRow getRow() {
        return (HSSFRow) getValue();
    }

    public void setRowHeight(short writingStatus) {
        // The height is in twentieths of a point, so 300 makes a 15-point row.
        getRow().setHeight(writingStatus);
    }

    public CellWrapper newCell(int c) {
        HSSFCell cell = getRow().createCell(c);
        if (cell == null)
            return null;
        return new CellWrapper(cell);
    }
}
