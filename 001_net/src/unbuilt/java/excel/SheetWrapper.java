/*
 * Wraps an HSSFSheet made by WorkbookWrapper.createSheetWrapper. Through it a caller sets column
 * widths, row heights, margins, page breaks and merged regions, and creates rows. It also hands
 * out wrappers for the sheet's live print setup, header and footer objects, so changes made
 * through them land on this sheet.
 */
package excel;

import base.TypedHolder;

import hssf.RegionHolder;

import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.util.Region;

public class SheetWrapper extends TypedHolder {
    public SheetWrapper(Object obj) {
        checkType(obj, HSSFSheet.class);
        this.setValue(obj);
    }

    private HSSFSheet getSheet() {
        return (HSSFSheet) this.getValue();
    }

    public short getDefaultRowHeight2() {
        return this.getSheet().getDefaultRowHeight();
    }

    /**
     * The width is in 1/256ths of a character, so ten characters is 2560, and the short parameter
     * caps it at 32767.
     */
    public void setColumnWidth2(short column, short width) {
        this.getSheet().setColumnWidth(column, width);
    }

    /**
     * The row index is zero-based; each row's cells are then made through
     * RowWrapper.createCellWrapper.
     */
    public RowWrapper createRowWrapper(int row) {
        HSSFRow hssfRow = this.getSheet().createRow(row);
        return hssfRow != null ? new RowWrapper(hssfRow) : null;
    }

    /**
     * The margin argument selects which edge; the size is in inches.
     */
    public void setMargin2(short margin, double size) {
        this.getSheet().setMargin(margin, size);
    }

    public PrintSetupWrapper getPrintSetupWrapper() {
        HSSFPrintSetup printSetup = this.getSheet().getPrintSetup();
        return printSetup != null ? new PrintSetupWrapper(printSetup) : null;
    }

    public void setAutobreaks2(boolean auto) {
        this.getSheet().setAutobreaks(auto);
    }

    /**
     * Makes printing use the fit width and height set through PrintSetupWrapper.
     */
    public void setFitToPage2(boolean fittopage) {
        this.getSheet().setFitToPage(fittopage);
    }

    /**
     * Like setRowHeight, this is in twips.
     */
    public void setDefaultRowHeight2(short height) {
        this.getSheet().setDefaultRowHeight(height);
    }

    /**
     * The wrapper refers to the sheet's own header, so text set through it is written to the
     * sheet.
     */
    public HeaderWrapper getHeaderWrapper() {
        HSSFHeader header = this.getSheet().getHeader();
        return header != null ? new HeaderWrapper(header) : null;
    }

    public FooterWrapper getFooterWrapper() {
        HSSFFooter footer = this.getSheet().getFooter();
        return footer != null ? new FooterWrapper(footer) : null;
    }

    /**
     * Unwraps the Region held by RegionHolder and returns the index POI assigns to the new merged
     * region.
     */
    public int addMergedRegion2(RegionHolder range) {
        return this.getSheet().addMergedRegion((Region) range.getValue());
    }

    /**
     * A manual page break at this zero-based row index.
     */
    public void setRowBreak2(int rowIndex) {
        this.getSheet().setRowBreak(rowIndex);
    }

}
