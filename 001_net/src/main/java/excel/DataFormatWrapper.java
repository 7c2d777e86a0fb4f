/*
 * Holds an HSSFDataFormat, rejected at construction if it is any other type, and exposes only the
 * lookup from a format string to its index.
 */
package excel;

import base.TypedHolder;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;

public class DataFormatWrapper extends TypedHolder {
    public DataFormatWrapper(Object obj) {
        checkType(obj, HSSFDataFormat.class);
        this.setValue(obj);
    }

    private HSSFDataFormat getDataFormat() {
        return (HSSFDataFormat) this.getValue();
    }

    /**
     * The returned index is what CellStyleWrapper.setDataFormat2 expects, e.g.
     * getFormatIndex("0.00") passed on to a style.
     */
    public short getFormatIndex(String format) {
        return this.getDataFormat().getFormat(format);
    }
}
