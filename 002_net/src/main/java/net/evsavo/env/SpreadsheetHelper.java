package net.evsavo.env;

import net.evsavo.format.OutputLimitationException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Helper class with environment methods.
 */
public class SpreadsheetHelper {

    /**
     * sheetNo is 1-based, and the workbook index is sheetNo - 1. A null or empty name becomes
     * "Sheet 1", and names over 31 characters keep only their first 31.
     */
    public static void setSheetName(HSSFWorkbook book, int sheetNo, String name) {
        if (name == null || name.length() == 0)
            name = "Sheet 1";
        if (name.length() > 31)
            name = name.substring(0, 31);
        book.setSheetName(sheetNo - 1, name);
    }

    /**
     * Load text into an Excel cell and verify it is legal.
     * @throws OutputLimitationException if the text is too long for a cell.
     */
    public static void setCellText(HSSFCell cell, String txt) throws OutputLimitationException {
        HSSFRichTextString rich = new HSSFRichTextString(txt);
        // Text of 32767 characters or more is rejected, so the longest text accepted is 32766.
        if (rich.length() >= 32767)
            throw new OutputLimitationException(1, "cell text length = " + rich.length());
        cell.setCellValue(rich);
    }
}
