/*
 * Owns a new HSSF workbook and acts as the factory for this package. Sheets, fonts, cell styles,
 * the data format table and the palette are made or fetched here and returned in their wrappers,
 * or null when POI returns null. A caller builds sheets, rows and styled cells through those
 * wrappers, then calls write2 to write the whole workbook in binary .xls form.
 */
package app.poi;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import app.attribute.AttributeHolder;

public class WorkbookWrapper extends AttributeHolder {
    public WorkbookWrapper() {
        setValue(new HSSFWorkbook());
    }

    private HSSFWorkbook getWorkbook() {
        return (HSSFWorkbook) getValue();
    }

    public DataFormatWrapper getDataFormat() {
        HSSFDataFormat format = getWorkbook().createDataFormat();
        if (format == null)
            return null;
        return new DataFormatWrapper(format);
    }

    public SheetWrapper createSheet2() {
        HSSFSheet newSheet = getWorkbook().createSheet();
        if (newSheet == null)
            return null;
        return new SheetWrapper(newSheet);
    }

    public int getNumberOfSheets2() {
        return getWorkbook().getNumberOfSheets();
    }

    public void setSheetName2(int index, String name) {
        // index is the zero-based position of a sheet made by createSheet2: the first is 0, and
        // the last is getNumberOfSheets2() - 1.
        getWorkbook().setSheetName(index, name);
    }

    public FontWrapper findFont2(short boldWeight, short color, short fontHeight, String name, boolean italic, boolean strikeout, short typeOffset, byte underline) {
        // The weight becomes a bold flag with the same 700 cut-off as FontWrapper.setBoldWeight. A
        // null result lets the caller fall back to createFont2 and set the same attributes.
        HSSFFont font = getWorkbook().findFont(boldWeight >= 700, color, fontHeight, name, italic, strikeout, typeOffset, underline);
        if (font == null)
            return null;
        return new FontWrapper(font);
    }

    public FontWrapper createFont2() {
        HSSFFont font = getWorkbook().createFont();
        if (font == null)
            return null;
        return new FontWrapper(font);
    }

    public PaletteWrapper getCustomPalette2() {
        HSSFPalette palette = getWorkbook().getCustomPalette();
        if (palette == null)
            return null;
        return new PaletteWrapper(palette);
    }

    public CellStyleWrapper newCellStyle() {
        HSSFCellStyle style = getWorkbook().createCellStyle();
        if (style == null)
            return null;
        return new CellStyleWrapper(style);
    }

    public void write2(OutputStream fileOut) throws IOException {
        // The stream is not closed here and stays with the caller.
        getWorkbook().write(fileOut);

    }
}
