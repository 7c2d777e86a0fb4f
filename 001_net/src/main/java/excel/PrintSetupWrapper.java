/*
 * Wraps an HSSFPrintSetup, as handed out by SheetWrapper.getPrintSetupWrapper, and forwards
 * orientation, paper size, fit-to-page dimensions and scale to it.
 */
package excel;

import base.TypedHolder;

import org.apache.poi.hssf.usermodel.HSSFPrintSetup;

public class PrintSetupWrapper extends TypedHolder {

    public PrintSetupWrapper(Object obj) {
        this.checkType(obj, HSSFPrintSetup.class);
        this.setValue(obj);
    }

    private HSSFPrintSetup getPrintSetup() {
        return (HSSFPrintSetup) this.getValue();
    }

    public void setLandscape2(boolean ls) {
        this.getPrintSetup().setLandscape(ls);
    }

    public void setPaperSize2(short size) {
        this.getPrintSetup().setPaperSize(size);
    }

    /**
     * Fit width and height count pages and work together with the sheet's fit-to-page flag set
     * through SheetWrapper.setFitToPage2.
     */
    public void setFitWidth2(short width) {
        this.getPrintSetup().setFitWidth(width);
    }

    public void setFitHeight2(short height) {
        this.getPrintSetup().setFitHeight(height);
    }

    /**
     * The scale is a percentage, e.g. 100 for actual size.
     */
    public void setScale2(short scale) {
        this.getPrintSetup().setScale(scale);
    }
}
