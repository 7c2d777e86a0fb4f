/*
 * Creates an empty HSSF workbook and serves as the starting point for everything else. Sheets,
 * fonts, cell styles, data formats and the palette are created or fetched here and returned in
 * their wrappers, or as null when POI returns none. write2 saves the workbook as an .xls binary.
 */
package app.poi.wrap;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFWorkbook class.
 */
public class WorkbookWrapper extends ValueHolder {

    /**
     * Only constructor.
     */
    public WorkbookWrapper() {
        setValue(new HSSFWorkbook());
    }

    public DataFormatWrapper createDataFormat2() {
        HSSFDataFormat format = getWorkbook().createDataFormat();
        return (format != null ? new DataFormatWrapper(format) : null);
    }

    /**
     * A new sheet sits at position getNumberOfSheets2() minus one, which is the index
     * setSheetName2 takes to rename it.
     */
    public SheetWrapper createSheet2() {
        HSSFSheet sheet = getWorkbook().createSheet();
        return (sheet != null ? new SheetWrapper(sheet) : null);
    }

    public int getNumberOfSheets2() {
        return getWorkbook().getNumberOfSheets();
    }

    /**
     * POI rejects a name that another sheet in the workbook already uses.
     */
    public void setSheetName2(int coID, String name) {
        getWorkbook().setSheetName(coID, name);
    }

    /**
     * The weight becomes a bold flag with the same 700 cutoff as FontWrapper.setBoldWeight, so 400
     * looks for a plain font and 900 for a bold one; null means no font matches all eight values.
     */
    public FontWrapper findFont2(short boldWeight, short color, short fontHeight, String name, boolean italic, boolean strikeout, short typeOffset, byte underline) {
        HSSFFont font = getWorkbook().findFont(boldWeight >= 700, color, fontHeight, name, italic, strikeout, typeOffset, underline);
        return (font != null ? new FontWrapper(font) : null);
    }

    public FontWrapper createFont2() {
        HSSFFont font = getWorkbook().createFont();
        return (font != null ? new FontWrapper(font) : null);
    }

    public PaletteWrapper getCustomPalette2() {
        HSSFPalette palette = getWorkbook().getCustomPalette();
        return (palette != null ? new PaletteWrapper(palette) : null);
    }

    public CellStyleWrapper createCellStyle2() {
        HSSFCellStyle style = getWorkbook().createCellStyle();
        return (style != null ? new CellStyleWrapper(style) : null);
    }


    public void write2(OutputStream output) throws IOException {
        getWorkbook().write(output);
    }

    private HSSFWorkbook getWorkbook() {
        return (HSSFWorkbook) getValue();
    }
}
