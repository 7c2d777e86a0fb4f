/*
 * Wraps a workbook's HSSF data format table and turns a format string into the short index that
 * CellStyleWrapper.setDataFormat2 takes; POI adds the string to the table if it is not yet there.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;

import app.attribute.AttributeHolder;

public class DataFormatWrapper extends AttributeHolder {
    public DataFormatWrapper(Object dataFormat) {
        checkType(dataFormat, HSSFDataFormat.class);
        setValue(dataFormat);
    }

    private HSSFDataFormat getDataFormat() {
        return (HSSFDataFormat) getValue();
    }

    public short getFormatIndex(String format) {
        return getDataFormat().getFormat(format);
    }
}
