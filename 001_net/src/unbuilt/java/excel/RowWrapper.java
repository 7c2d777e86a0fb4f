/*
 * Wraps an HSSFRow from SheetWrapper.createRowWrapper, sets its height and creates cells wrapped
 * as CellWrapper.
 */
package excel;

import base.TypedHolder;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;

public class RowWrapper extends TypedHolder {

    public RowWrapper(Object obj) {
        checkType(obj, HSSFRow.class);
        this.setValue(obj);
    }

    private HSSFRow getRow() {
        return (HSSFRow) this.getValue();
    }

    /**
     * The height is in twips, so 300 means 15 points.
     */
    public void setRowHeight(short height) {
        this.getRow().setHeight(height);
    }

    /**
     * The column is zero-based, and a null from createCell comes back as null rather than a
     * wrapper.
     */
    public CellWrapper createCellWrapper(int column) {
        HSSFCell cell = this.getRow().createCell(column);
        return cell != null ? new CellWrapper(cell) : null;
    }

}
