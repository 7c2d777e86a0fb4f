/*
 * Changes the print settings of one sheet through the object from SheetWrapper.getPrintSetup2, so
 * each change goes straight to that sheet.
 */
package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HSSFPrintSetup;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFPrintSetup class.
 */
public class PrintSetupWrapper extends ValueHolder {

    /**
     * Constructor.
     * @param hssfPrintSetupWrapper a set <code>HSSFPrintSetup</code> instance.
     */
    public PrintSetupWrapper(Object hssfPrintSetupWrapper) {
        checkType(hssfPrintSetupWrapper, HSSFPrintSetup.class);
        setValue(hssfPrintSetupWrapper);
    }

    public void setLandscape2(boolean landscape) {
        getPrintSetup().setLandscape(landscape);
    }

    /**
     * Paper sizes are POI codes, for example 1 for letter and 9 for A4.
     */
    public void setPaperSize2(short paperSize) {
        getPrintSetup().setPaperSize(paperSize);
    }

    /**
     * Fit width and fit height count pages and apply only after SheetWrapper.setFitToPage2(true);
     * otherwise the percentage set by setScale2 applies.
     */
    public void setFitWidth2(short fitWidth) {
        getPrintSetup().setFitWidth(fitWidth);
    }

    public void setFitHeight2(short fitHeight) {
        getPrintSetup().setFitHeight(fitHeight);
    }

    public void setScale2(short scale) {
        getPrintSetup().setScale(scale);
    }

    private HSSFPrintSetup getPrintSetup() {
        return (HSSFPrintSetup) getValue();
    }
}
