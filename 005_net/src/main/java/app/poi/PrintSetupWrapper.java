/*
 * Wraps a sheet's HSSF print setup to set orientation, paper size, scale and the fit-to-page page
 * counts.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HSSFPrintSetup;

import app.attribute.AttributeHolder;

public class PrintSetupWrapper extends AttributeHolder {
    public PrintSetupWrapper(Object printSetup) {
        checkType(printSetup, HSSFPrintSetup.class);
        setValue(printSetup);
    }

    private HSSFPrintSetup getPrintSetup() {
        return (HSSFPrintSetup) getValue();
    }

    public void setLandscape2(boolean landscape) {
        getPrintSetup().setLandscape(landscape);
    }

    public void setPaperSize2(short size) {
        getPrintSetup().setPaperSize(size);
    }

    public void setFitWidth2(short pages) {
        // The fit width and height counts apply when SheetWrapper.setFitToPage2 has turned fitting
        // on; otherwise the scale percentage applies, for example 80 for 80 %.
        getPrintSetup().setFitWidth(pages);
    }

    public void setFitHeightPages(short pages) {
        getPrintSetup().setFitHeight(pages);
    }

    public void setScale2(short scale) {
        getPrintSetup().setScale(scale);
    }

}
