/*
 * Gives a sheet's HSSF header the section text setters of HeaderFooterWrapper.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HSSFHeader;

public class HeaderWrapper extends HeaderFooterWrapper {
    public HeaderWrapper(Object header) {
        checkType(header, HSSFHeader.class);
        setValue(header);
    }
}
