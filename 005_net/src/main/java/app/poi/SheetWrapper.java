/*
 * Wraps one HSSF sheet. It sets column widths, margins, page breaks, fitting and default row
 * height, and it merges regions. It hands out rows, the print setup, the header and the footer as
 * new wrappers, or null when POI returns null. Each getter builds a new wrapper on every call.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.util.CellRangeAddress;

import app.attribute.AttributeHolder;
import app.format.RegionHolder;

public class SheetWrapper extends AttributeHolder {
    public SheetWrapper(Object newSheet) {
        checkType(newSheet, HSSFSheet.class);
        setValue(newSheet);
    }

    private HSSFSheet getSheet() {
        return (HSSFSheet) getValue();
    }

    public void setColumnWidth2(short column, short width) {
        // Widths are in 1/256 of a character, so 5120 gives 20 characters; the short parameter
        // caps the value at 32767.
        getSheet().setColumnWidth(column, width);
    }



    public RowWrapper newRow(int rownum) {
        // Row numbers are zero-based: newRow(0) is the sheet's first row.
        HSSFRow row = getSheet().createRow(rownum);
        if (row == null)
            return null;
        return new RowWrapper(row);
    }

    public void setMargin2(short margin, double v) {
        // margin picks the side with one of POI's margin constants, and v is the size in inches.
        getSheet().setMargin(margin, v);
    }

    public PrintSetupWrapper getPrintSetup2() {
        HSSFPrintSetup p = getSheet().getPrintSetup();
        if (p == null)
            return null;
        return new PrintSetupWrapper(p);
    }

    public void setAutobreaks2(boolean autoBreaks) {
        getSheet().setAutobreaks(autoBreaks);
    }

    public void setFitToPage2(boolean b) {
        getSheet().setFitToPage(b);
    }

    public short getDefaultRowHeight2() {
        return getSheet().getDefaultRowHeight();
    }

    public void setDefaultRowHeight2(short rh) {
        getSheet().setDefaultRowHeight(rh);
    }

    public HeaderWrapper getHeader2() {
        HSSFHeader hdr = getSheet().getHeader();
        if (hdr == null)
            return null;
        return new HeaderWrapper(hdr);
    }

    public FooterWrapper getFooter2() {
        HSSFFooter ftr = getSheet().getFooter();
        if (ftr == null)
            return null;
        return new FooterWrapper(ftr);
    }

    /**
     * The holder's value must be a CellRangeAddress. Returns the index of the merged region.
     */
    public int addRegion(RegionHolder region) {
        // Example: a CellRangeAddress over rows 0 to 0 and columns 0 to 3 merges A1:D1.
        return getSheet().addMergedRegion((CellRangeAddress) region.getValue());
    }

    public void setRowBreak2(int rowBreak) {
        getSheet().setRowBreak(rowBreak);
    }
}
