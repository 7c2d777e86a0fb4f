package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HSSFFooter;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFFooter class.
 */
public class FooterWrapper extends HeaderFooterWrapper {

    /**
     * Constructor.
     * @param hssfFooterWrapper a set <code>HSSFFooter</code> instance.
     */
    public FooterWrapper(Object hssfFooterWrapper) {
        // Only HSSFFooter is accepted. The left, center and right setters come from
        // HeaderFooterWrapper.
        checkType(hssfFooterWrapper, HSSFFooter.class);
        setValue(hssfFooterWrapper);
    }
}
