/*
 * Owns a new HSSFWorkbook and serves as the entry point for building a spreadsheet. It creates
 * sheets, fonts, cell styles and data formats, and finds existing fonts, each handed back wrapped
 * for the other classes here. write2 then serializes the whole workbook to a stream. Every create
 * method returns null instead of a wrapper if POI returns null.
 */
package excel;

import base.TypedHolder;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class WorkbookWrapper extends TypedHolder {
    /**
     * Each instance starts with an empty workbook that nothing else holds.
     */
    public WorkbookWrapper() {
        this.setValue(new HSSFWorkbook());
    }

    private HSSFWorkbook getWorkbook() {
        return (HSSFWorkbook) this.getValue();
    }

    public DataFormatWrapper createDataFormatWrapper() {
        HSSFDataFormat dataFormat = this.getWorkbook().createDataFormat();
        return dataFormat != null ? new DataFormatWrapper(dataFormat) : null;
    }

    /**
     * Sheets get POI's default names; setSheetName2 renames one by its zero-based position.
     */
    public SheetWrapper createSheetWrapper() {
        HSSFSheet hssfSheet = this.getWorkbook().createSheet();
        return hssfSheet != null ? new SheetWrapper(hssfSheet) : null;
    }

    /**
     * Counts sheets made so far, useful as the index for setSheetName2 after createSheetWrapper.
     */
    public int getNumberOfSheets2() {
        return this.getWorkbook().getNumberOfSheets();
    }

    public void setSheetName2(int sheet, String name) {
        this.getWorkbook().setSheetName(sheet, name);
    }

    /**
     * Finds a font that matches all eight properties exactly, so existing fonts can be reused
     * instead of creating one per style; with no match it returns null.
     */
    public FontWrapper findFontWrapper(short boldWeight, short color, short fontHeight, String name, boolean italic, boolean strikeOut, short typeOffset, byte underline) {
        HSSFFont font = this.getWorkbook().findFont(boldWeight, color, fontHeight, name, italic, strikeOut, typeOffset, underline);
        return font != null ? new FontWrapper(font) : null;
    }

    public FontWrapper createFontWrapper() {
        HSSFFont font = this.getWorkbook().createFont();
        return font != null ? new FontWrapper(font) : null;
    }

    /**
     * Palette changes apply to the whole workbook, so every style using a changed index picks up
     * the new colour.
     */
    public PaletteWrapper getPaletteWrapper() {
        HSSFPalette palette = this.getWorkbook().getCustomPalette();
        return palette != null ? new PaletteWrapper(palette) : null;
    }

    /**
     * A new style is shared by every cell it is assigned to, so fresh styles are created for
     * differing formats.
     */
    public CellStyleWrapper createCellStyleWrapper() {
        HSSFCellStyle cellStyle = this.getWorkbook().createCellStyle();
        return cellStyle != null ? new CellStyleWrapper(cellStyle) : null;
    }

    /**
     * Writes the full workbook in its binary format; IOException from the stream propagates.
     */
    public void write2(OutputStream oOut) throws IOException {
        this.getWorkbook().write(oOut);
    }

}
