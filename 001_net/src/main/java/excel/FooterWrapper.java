/*
 * Binds the shared header and footer text setters to an HSSFFooter, which is type-checked before
 * it is stored.
 */
package excel;

import org.apache.poi.hssf.usermodel.HSSFFooter;

public class FooterWrapper extends HeaderFooterWrapper {
    public FooterWrapper(Object obj) {
        checkType(obj, HSSFFooter.class);
        this.setValue(obj);

    }
}
