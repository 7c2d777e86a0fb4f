/*
 * Turns a format string into the workbook's data-format index, which
 * CellStyleWrapper.setDataFormat2 applies to a style.
 */
package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFDataFormat class.
 */
public class DataFormatWrapper extends ValueHolder {

    /**
     * Constructor.
     * @param hssfDataFormatWrapper a set <code>HSSFDataFormat</code> instance. 
     */
    public DataFormatWrapper(Object hssfDataFormatWrapper) {
        checkType(hssfDataFormatWrapper, HSSFDataFormat.class);
        setValue(hssfDataFormatWrapper);
    }
    
    /**
     * A built-in format returns its fixed index, so "0.00" gives 2, and an unknown string is added
     * to the workbook and gets a new index.
     */
    public short getFormatIndex(final String format) {
        return getFormat().getFormat(format);
    }

    private HSSFDataFormat getFormat() {
        return (HSSFDataFormat) getValue();
    }
}
