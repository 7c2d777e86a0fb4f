/*
 * Binds the shared header and footer text setters to an HSSFHeader, which is type-checked before
 * it is stored.
 */
package excel;

import org.apache.poi.hssf.usermodel.HSSFHeader;

public class HeaderWrapper extends HeaderFooterWrapper {
    public HeaderWrapper(Object obj) {
        checkType(obj, HSSFHeader.class);
        this.setValue(obj);
    }
}
