/*
 * Sets the height of one sheet row and creates its cells, wrapping each cell in a CellWrapper.
 */
package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFRow class.
 */
public class RowWrapper extends ValueHolder {

    /**
     * Constructor.
     * @param hssfRowWrapper a set <code>HSSFRow</code> instance. 
     */
    public RowWrapper(Object hssfRowWrapper) {
        checkType(hssfRowWrapper, HSSFRow.class);
        setValue(hssfRowWrapper);
    }
    
    /**
     * The height is in twentieths of a point, so 300 gives a 15-point row.
     */
    public void setRowHeight(short height) {
        getRow().setHeight(height);
    }

    /**
     * Column indexes start at 0, and a null from POI is returned as null instead of being wrapped.
     */
    public CellWrapper newCell(int coID) {
        HSSFCell cell = getRow().createCell(coID);
        return (cell != null ? new CellWrapper(cell) : null);
    }

    private HSSFRow getRow() {
        return (HSSFRow) getValue();
    }
}
