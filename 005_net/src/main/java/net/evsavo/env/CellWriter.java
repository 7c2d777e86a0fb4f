/*
 * Sets worksheet names and writes cell text through the workbook and cell wrappers. Cell text
 * length is checked before anything is written, so text that is too long throws
 * OutputLimitationException and the cell is left unchanged.
 */
package net.evsavo.env;

import app.poi.CellWrapper;
import app.poi.RichText;
import app.poi.WorkbookWrapper;

/**
 * Writes sheet names and cell text to a workbook.
 */
public class CellWriter
{

/**
 * Sheet numbers start at 1, so sheet 1 is passed to the wrapper as index 0. A null or empty name
 * becomes "Sheet 1", and a 40-character name keeps only its first 31.
 */
public static void setSheetName(WorkbookWrapper wb, int sheet, String name)
        {
        // Worksheet name is limited to 31 chars
        if (name == null || name.length() == 0)
            name = "Sheet 1";
        else if (name.length() > 31)
            name = name.substring(0, 31);
        wb.setSheetName2(sheet - 1, name);
        }


public static void writeCellText(CellWrapper cell, String text) throws OutputLimitationException
        {
        RichText str = new RichText(text);

        // A length of exactly 32767 also throws, so the longest text ever written is 32766 as
        // counted by RichText.getLength().
        if (str.getLength() >= 32767)
            throw new OutputLimitationException(OutputLimitationException.EXCEL_CELL_LIMIT,
                    "cell text length = " + str.getLength());

        cell.setCellValue4(str);
        }

}
