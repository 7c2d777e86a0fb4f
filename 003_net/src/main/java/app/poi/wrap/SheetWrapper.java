/*
 * Lays out one worksheet made by WorkbookWrapper.createSheet2. It creates rows and sets column
 * widths, margins, merged regions and page breaks. It also hands out wrappers for the sheet's
 * print setup, header and footer. Each getter or factory wraps the POI object it gets and returns
 * null when POI gives none.
 */
package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.util.CellRangeAddress;

import app.holder.ValueHolder;
import app.poi.style.RegionWrapper;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFSheet class.
 */
public class SheetWrapper extends ValueHolder {

    /**
     * Constructor.
     * @param hssfSheetWrapper a set <code>HSSFSheet</code> instance.
     */
    public SheetWrapper(Object hssfSheetWrapper) {
        checkType(hssfSheetWrapper, HSSFSheet.class);
        setValue(hssfSheetWrapper);
    }

    /**
     * The height is in twentieths of a point, the same unit as RowWrapper.setRowHeight.
     */
    public short getDefaultRowHeight2() {
        return getSheet().getDefaultRowHeight();
    }

    /**
     * The width is in 1/256ths of a character, so 20 characters is 5120.
     */
    public void setColumnWidth2(short column, short width) {
        getSheet().setColumnWidth(column, width);
    }

    public RowWrapper createRow2(int coID) {
        HSSFRow row = getSheet().createRow(coID);
        return (row != null ? new RowWrapper(row) : null);
    }

    /**
     * The margin argument is a POI code, for example 0 for left and 2 for top, and the size is in
     * inches.
     */
    public void setMargin2(short margin, double size) {
        getSheet().setMargin(margin, size);
    }

    public PrintSetupWrapper getPrintSetup2() {
        HSSFPrintSetup printSetup = getSheet().getPrintSetup();
        return (printSetup != null ? new PrintSetupWrapper(printSetup) : null);
    }

    public void setAutobreaks2(boolean isAutobreak) {
        getSheet().setAutobreaks(isAutobreak);
    }

    public void setFitToPage2(boolean isFitToPage) {
        getSheet().setFitToPage(isFitToPage);
    }

    public void setDefaultRowHeight2(short height) {
        getSheet().setDefaultRowHeight(height);
    }

    public HeaderWrapper getHeader2() {
        HSSFHeader header = getSheet().getHeader();
        return (header != null ? new HeaderWrapper(header) : null);
    }

    public FooterWrapper getFooter2() {
        HSSFFooter footer = getSheet().getFooter();
        return (footer != null ? new FooterWrapper(footer) : null);
    }

    /**
     * RegionWrapper takes row, column, row, column in that order, and the int returned is POI's
     * index of the new merged region.
     */
    public int addMergedRegion2(RegionWrapper region) {
        return getSheet().addMergedRegion((CellRangeAddress) region.getValue());
    }

    public void setRowBreak2(int row) {
        getSheet().setRowBreak(row);
    }

    private HSSFSheet getSheet() {
        return (HSSFSheet) getValue();
    }
}
