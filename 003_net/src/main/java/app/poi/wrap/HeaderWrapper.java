package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HSSFHeader;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFHeader class.
 */
public class HeaderWrapper extends HeaderFooterWrapper {

    /**
     * Constructor.
     * @param hssfHeaderWrapper a set <code>HSSFHeader</code> instance.
     */
    public HeaderWrapper(Object hssfHeaderWrapper) {
        // Only HSSFHeader is accepted. The text setters come from HeaderFooterWrapper.
        checkType(hssfHeaderWrapper, HSSFHeader.class);
        setValue(hssfHeaderWrapper);
    }
}
