/*
 * Gives a sheet's HSSF footer the section text setters of HeaderFooterWrapper.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HSSFFooter;

public class FooterWrapper extends HeaderFooterWrapper {
    public FooterWrapper(Object footer) {
        checkType(footer, HSSFFooter.class);
        setValue(footer);
    }
}
