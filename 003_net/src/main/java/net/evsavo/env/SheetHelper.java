/*
 * Static helpers for writing into a workbook. setSheetName chooses a usable name and passes it
 * with a zero-based index, and addCellText refuses text that is too long before storing it in a
 * cell as rich text.
 */
package net.evsavo.env;

import app.poi.wrap.CellWrapper;
import app.poi.wrap.RichTextWrapper;
import app.poi.wrap.WorkbookWrapper;

/**
 * It is used to set the sheet name (we have to truncate) and add cell text (we have to check for
 * max text size).
 */
public class SheetHelper
{
    /**
     * Set the sheet name, allowing for null names and too long names.
     *
     * @param book       the WorkBook the sheet is in.
     * @param sheetNo    sheet number we are renaming.
     * @param sheetName1 the name to try to rename the sheet.
     */
    public static void setSheetName(WorkbookWrapper book, int sheetNo, String sheetName1)
    {
        String sheetName;
        // Null or empty gives "Sheet 1". A name longer than 31 characters keeps its first 31, so a
        // 40-character name is cut to 31.
        if ((sheetName1 == null) || (sheetName1.length() == 0))
            sheetName = "Sheet 1";
        else if (sheetName1.length() > 31)
            sheetName = sheetName1.substring(0, 31);
        else
            sheetName = sheetName1;

        // sheetNo counts from 1 and the wrapper counts from 0, so sheetNo 1 renames index 0.
        book.setSheetName2(sheetNo - 1, sheetName);
    }


    /**
     * Add text to a cell, but check for it exceeding the limits. 
     */
    public static void addCellText(CellWrapper cell, String text) throws OutputLimitationException
    {
        RichTextWrapper rstr = new RichTextWrapper(text);
        // A length of 32767 or more throws before the cell is touched, so at most 32766 characters
        // are stored. The length is measured on the wrapped rich text.
        if (rstr.getLength() >= 32767)
            throw new OutputLimitationException(1, "cell text length = " + rstr.getLength());
        cell.setRichTextValue(rstr);
    }
}
